package com.atlassian.paralyzer.maven.plugin;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One test discovery selector: its type (package, class, classpath or a custom name) and value.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RequestElement {
    private String type;
    private String value;
}

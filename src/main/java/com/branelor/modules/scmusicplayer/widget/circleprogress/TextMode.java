package com.branelor.modules.scmusicplayer.widget.circleprogress;

/**
 * What CircleProgressView writes in its middle: TEXT is the text given with setText.
 */
public enum TextMode {
    TEXT
}

// Stand-in for the MPAndroidChart library's Description, written for this project.
package com.github.mikephil.charting.components;

/** A chart's description; no caller gives it a text, so only whether it is shown is kept. */
public class Description extends ComponentBase {
}

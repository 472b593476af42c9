// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (not served
// here); the stand-in chart has no description text to draw, only the switch the app sets.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

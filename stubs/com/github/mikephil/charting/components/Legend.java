// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (not served here);
// the stand-in chart draws no legend, only the switch the app sets is kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

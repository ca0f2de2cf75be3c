// Stand-in for the chart library's Legend; the stand-in chart draws no legend, the flag is kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

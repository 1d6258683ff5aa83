/*
 * Chart groups a vertical scale with a collection of curves and offers a package-private query for
 * its preferred size.
 */
package com.nortetix.chart;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

public class Chart {
    Scale scaleY;
    Collection<Curve> curves;

    Dimension getPreferredSize() {
        Rectangle bounds = new Rectangle();

        for (Curve eachCurve : curves) {

        }

        return new Dimension();
    }
}

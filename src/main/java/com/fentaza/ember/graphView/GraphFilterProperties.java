/*
 * Gives start and end dates for graph filtering; both always return 0.
 */
package com.fentaza.ember.graphView;

public class GraphFilterProperties {
    double startDate() {
      return 0;
    }

    double endDate() {
        return 0;
    }
}

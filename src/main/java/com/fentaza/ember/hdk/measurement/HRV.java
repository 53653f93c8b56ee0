/*
 * Computes a heart-rate-variability score from a beep series in which each 1 marks a beat at that
 * sample index. calculateHRVWithBeeps chains the helpers: it finds the beat indices, takes the
 * intervals between beats in samples, converts them to milliseconds, and takes the differences
 * between successive intervals. It then filters those differences by their ratio to the preceding
 * interval and feeds the root mean square into a log-linear formula. value() returns this class's
 * own field, and the base class readings stay at 0.
 */
package com.fentaza.ember.hdk.measurement;

import com.fentaza.ember.hdk.Parameter;

import java.util.ArrayList;

public class HRV extends Measurement {

  /**
   * At 62.5 samples per second, a gap of one sample is 16 ms.
   */
  private static final double SAMPLE_RATE = 62.5;
  private static final int MS_IN_SECOND = 1000;
  private static final double ECTOPIC_FACTOR = 0.2;
private static final double HRV_GAIN = 0.932065;
private static final double HRV_FACTOR = 5.717503;
private static final double HRV_OFFSET = -19.96917;
  private double value;
  private int confidence = 50;

  @Override
  public float value() {
    return (float) value;
  }

  @Override
  public float confidence() {
    return confidence;
  }

  public void setConfidence(int cf) {
    confidence = cf;
  }

  @Override
  public Parameter.Type parameterType() {
    return Parameter.Type.HRV;
  }

  @Override
  public int exception() {
    return 0;
  }

  /**
   * A null element in the list throws NullPointerException when it is unboxed.
   */
  public HRV(ArrayList<Integer> beeps) {
    super(Parameter.Type.HRV, 1600);

    int[] beepInts = new int[beeps.size()];
    for (int i = 0; i < beeps.size(); i++) {
      beepInts[i] = beeps.get(i);
    }
    value = this.calculateHRVWithBeeps(beepInts);
  }

  HRV(int[] beeps) {
    super(Parameter.Type.HRV, 1600);

    value = this.calculateHRVWithBeeps(beeps);
  }

  /**
   * Each result is the difference between neighbours, so n entries yield n - 1, and fewer than two
   * entries yield an empty list.
   */
  private ArrayList<Double> pulseWidth(ArrayList<Double> beats) {
    int n = beats.size();
    ArrayList<Double> result = new ArrayList<Double>();
    for (int i = 0; i <= n - 2; i++) {
      double s = Math.abs(beats.get(i) - beats.get(i + 1));
      result.add(s);
    }
    return result;
  }

  private ArrayList<Double> pulseWidthToMS(ArrayList<Double> widths) {
    ArrayList<Double> result = new ArrayList<Double>();
    for (Double v : widths) {
      result.add(v / SAMPLE_RATE * MS_IN_SECOND);
    }
    return result;
  }

  /**
   * Pairs each difference with the interval before it and keeps the difference only when it is
   * under 20% of that interval.
   */
  private ArrayList<Double> removeEctopic(ArrayList<Double> pulseWidths, ArrayList<Double> ibis) {
    ArrayList<Double> results = new ArrayList<Double>();
    int minlen = Math.min(pulseWidths.size(), ibis.size());
    for (int i = 0; i < minlen; i++) {
      double a = pulseWidths.get(i), b = ibis.get(i);
      if (Math.abs(a / b) < ECTOPIC_FACTOR) {
        results.add(a);
      }
    }
    return results;
  }

  /**
   * Example: beats at 0, 50 and 105 give intervals of 800 and 880 ms, a difference of 80 and a
   * ratio of 0.1, which is kept; the RMS is 80 and the result is about 79.65.
   */
  private Double calculateHRVWithBeeps(int[] beep) {
    ArrayList<Double> beepIndices = new ArrayList<Double>();
    for (int i = 0; i < beep.length; i++) {
      if (beep[i] == 1) {
        beepIndices.add((double) i);
      }
    }
    if (beepIndices.isEmpty()) {
      return 0.0;
    }
    ArrayList<Double> ibis = pulseWidth(beepIndices);
    ibis = pulseWidthToMS(ibis);
    ArrayList<Double> pulseWidths = pulseWidth(ibis);
    ArrayList<Double> res = removeEctopic(pulseWidths, ibis);
    double sum = 0;
    for (int i = 0; i < res.size(); i++) {
      sum = sum + Math.pow(res.get(i), 2);
    }
    // When nothing is kept (fewer than three beats, or every difference filtered out), this is
    // 0/0, which is NaN, so the check below returns 0.
    sum = sum / res.size();
    sum = Math.sqrt(sum);

    if (Double.isNaN(sum) || sum == 0) {
      return 0.0;
    }

    return HRV_FACTOR * Math.log(sum) + HRV_GAIN * sum + HRV_OFFSET;
  }
}

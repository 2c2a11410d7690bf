/*
 * One-method interface, so a lambda or method reference can implement it.
 */
package gnss;

public interface MeasurementCallback {

    void onMeasurement(int number, byte code, long time);
}

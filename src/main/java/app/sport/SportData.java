/*
 * Holds the latest cycling readings and builds running totals from them. Each updateMetrics() call
 * after the first adds power × elapsed seconds to energy and speed × elapsed time to distance.
 * pushHistory() keeps the newest positive speed and cadence values. readUnsignedShort decodes
 * little-endian fields from a packet.
 */
package app.sport;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public final class SportData {
    public double speed;

    public double cadence;

    public int resistance;

    public int power;

    public double calories;

    public byte heartRate;

    public double distance;

    public Date lastUpdate;

    public double energy;

    /**
     * These raw lists hold boxed Double values, and pushHistory keeps at most ten in each.
     */
    public final LinkedList speedHistory = new LinkedList();

    public final LinkedList cadenceHistory = new LinkedList();

    public final void pushHistory() {

        if (speed > 0.0D) {
            speedHistory.add(speed);
            // Adding and then polling the head gives a sliding window of the ten newest values.
            // Zero or negative readings are not recorded.
            if (speedHistory.size() > 10) {
                speedHistory.poll();
            }
            LinkedList history = speedHistory;
            if (!history.isEmpty()) {
                Iterator iterator = history.iterator();
                double sumspeed;
                double avgspeed;
                for (sumspeed = 0.0D; iterator.hasNext(); sumspeed += ((Double) iterator.next()).doubleValue());
                avgspeed = sumspeed / history.size();
            }
        }
        if (cadence > 0.0D) {
            cadenceHistory.add(cadence);
            if (cadenceHistory.size() > 10) {
                cadenceHistory.poll();
            }
            LinkedList history = cadenceHistory;
            if (!history.isEmpty()) {
                Iterator iterator1 = history.iterator();
                double sumdisperssion;
                for (sumdisperssion = 0.0D; iterator1.hasNext(); sumdisperssion += ((Double) iterator1.next()).doubleValue());
                double avgdisperssion;
                avgdisperssion = sumdisperssion / history.size();
            }
        }
    }

    // 小端序读取无符号16位整数，并前移偏移量
    public static int readUnsignedShort(byte[] buffer, int[] offset) {
        int off = offset[0];
        int newOff = off + 2;
        // When fewer than two bytes remain, this returns 0 and leaves the offset unchanged. For
        // example, bytes 0x34 0x12 at offset 0 give 4660 and move the offset to 2.
        if (newOff > buffer.length) return 0;
        int value = (buffer[off] & 0xFF) | ((buffer[off + 1] & 0xFF) << 8);
        offset[0] = newOff;
        return value;
    }

    public final void updateMetrics() {

        if (lastUpdate == null) {
            lastUpdate = new Date();
            return;
        }
        Date now = new Date();
        double elapsed = (now.getTime() - lastUpdate.getTime()) / 1000.0;

        lastUpdate = now;
        // At 200 W over 0.5 s, energy rises by 100, and calories are the whole running total
        // divided by 1046.
        energy += (double) power * elapsed;
        calories = energy / 1046.0;
        // For example, 36 speed units per hour over 1 s adds 0.01.
        distance += (speed * elapsed) / 3600.0;
    }

    @Override
    public final String toString() {
        return "【实时数据】\n速度: " + String.format("%.2f", new Object[]{this.speed}) + " km/h\n踏频: " +
                String.format("%.1f", new Object[]{this.cadence}) + " RPM\n阻力: " + this.resistance + "%\n功率: "
                + this.power + " W\n卡路里: " + String.format("%.2f", new Object[]{this.calories}) + " kcal\n心率: "
                + (this.heartRate & 0xFF) + " bpm\n总距离: " + String.format("%.2f", new Object[]{this.distance}) + " 米";
    }
}

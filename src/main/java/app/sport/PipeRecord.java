package app.sport;

public final class PipeRecord {
    public String address;
    public String serviceUuid;

    public String characteristicUuid;
    public boolean sendsBikeData;

    public PipeRecord(String s) {

        // With fewer than four "|"-separated fields, all fields stay null and sendsBikeData stays
        // false. Only "1" sets sendsBikeData.
        String[] split = s.split("\\|");
        if (split.length >= 4)
        {
            address = split[0];
            serviceUuid = split[1];
            characteristicUuid = split[2];
            sendsBikeData = "1".equals(split[3]);
        }
    }
}

package app.sport;

public final class PipeRecord {
    public String first;
    public String second;

    public String third;
    public boolean flag;

    public PipeRecord(String s) {

        // With fewer than four "|"-separated fields, all fields stay null and flag stays false.
        // Only "1" sets flag.
        String[] split = s.split("\\|");
        if (split.length >= 4)
        {
            first = split[0];
            second = split[1];
            third = split[2];
            flag = "1".equals(split[3]);
        }
    }
}

/*
 * Returns the text between "key={" and the last "}", so memo={ok} with the key memo gives ok.
 */
package alipay;

public final class ResultParser {
    public static String extractValue(String resultParam, String key) {
        String prefix = key.concat("={");
        int startIndex = resultParam.indexOf(prefix);
        int endIndex = resultParam.lastIndexOf("}");
        return resultParam.substring(startIndex + prefix.length(), endIndex);
    }
}

/*
 * Pairs each image query type with the mapping field it filters on and a code, so a code such as
 * "2" resolves to "imagenumber".
 */
package kd.bos.image.enums;

public enum ImageQueryTypeEnum {
    BillId("billid", "1"),
    ImageNumber("imagenumber", "2"),
    BillNumber("billnumber", "3");
    private String field;
    private String index;

    ImageQueryTypeEnum(String field, String index) {
        this.field = field;
        this.index = index;
    }

    /**
     * Scans all constants in order; an unknown or null code returns an empty string.
     */
    public static String getField(String index) {
        for (ImageQueryTypeEnum queryType : values()) {
            if (queryType.getIndex().equals(index)) {
                return queryType.field;
            }
        }
        return "";
    }

    public String getIndex() {
        return index;
    }

    public String getField() {
        return field;
    }
}

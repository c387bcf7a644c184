package kd.bos.form;

/** Stand-in for the platform's OpenStyle: the way a shown form opens. */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) { this.showType = showType; }
}

/*
 * Wraps a mutable list of BaseImageInfo that starts empty; setImageList swaps the reference, so
 * later addImageList calls append to the caller's list.
 */
package kd.bos.imageplatform.pojo;

import java.util.ArrayList;
import java.util.List;

public class BaseImageList {

    private List<BaseImageInfo> imageList = new ArrayList<BaseImageInfo>();

    public List<BaseImageInfo> getImageList() {
        return imageList;
    }

    public void setImageList(List<BaseImageInfo> imageList) {
        this.imageList = imageList;
    }

    public void addImageList(BaseImageInfo info) {
        imageList.add(info);
    }
}

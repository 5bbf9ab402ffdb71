/*
 * Stand-in for the host platform: an image; the view keeps its url.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

public class Image extends Control {
    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void setUrl(String url) {
        ((BillView) view).putState("url." + key, url);
    }
}

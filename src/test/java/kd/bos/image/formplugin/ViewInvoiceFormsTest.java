/*
 * Runs two viewer plugins on a FormView with progress bar and iframe controls. The Ds viewer
 * starts the bar on afterCreateNewData. On each tick it reads a page id and a URL from
 * BosImageDistributeSessionCache, under keys formed by a prefix plus the current user id. It loads
 * the frame only once both values are present. The mobile viewer copies its "url" custom parameter
 * into the iframe on afterBindData.
 */
package kd.bos.image.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.ProgressBar;
import kd.bos.imageplatform.plugin.mobile.ViewInvoiceMobileFormPlugin;
import kd.bos.mvc.form.FormView;

/** Image viewers: the Ds viewer loads each URL published for the user, once; the mobile viewer loads its url parameter. */
class ViewInvoiceFormsTest {

    @Test
    void dsViewerLoadsEachPublishedUrlOnceWhileThePageIsCached() throws InterruptedException {
        ProgressBar bar = new ProgressBar("progressbarap");
        IFrame frame = new IFrame("iframeap");
        FormView view = new FormView(new FormShowParameter(), bar, frame);
        ViewInvoiceDsFormPlugin plugin = new ViewInvoiceDsFormPlugin();
        view.addPlugin(plugin);
        plugin.initialize();
        plugin.afterCreateNewData(new EventObject(view));
        assertTrue(bar.isStarted());

        String userId = RequestContext.get().getUserId();
        // The page id is removed first, so the first tick sees only a URL. With no page id,
        // nothing is loaded.
        BosImageDistributeSessionCache.remove("ImageReviewDsPageId" + userId);
        BosImageDistributeSessionCache.put("ImageReviewDsUrl" + userId, "http://127.0.0.1/review?id=1");
        bar.tick();
        assertNull(frame.getSrc());
        BosImageDistributeSessionCache.put("ImageReviewDsPageId" + userId, "page1");
        bar.tick();
        assertEquals("http://127.0.0.1/review?id=1", frame.getSrc());

        // The src is cleared so the test can see whether a later tick loads the frame again.
        frame.setSrc(null);
        // Putting the same page id again, with a third argument, does not make the next tick
        // reload the frame.
        BosImageDistributeSessionCache.put("ImageReviewDsPageId" + userId, "page1", 1);
        bar.tick();
        assertNull(frame.getSrc());
        Thread.sleep(1200);
        // The page id can still be read after the sleep. A new URL published afterwards is loaded
        // on the next tick, and the bar keeps running.
        assertEquals("page1", BosImageDistributeSessionCache.get("ImageReviewDsPageId" + userId));
        BosImageDistributeSessionCache.put("ImageReviewDsUrl" + userId, "http://127.0.0.1/review?id=2");
        bar.tick();
        assertEquals("http://127.0.0.1/review?id=2", frame.getSrc());
        assertTrue(bar.isStarted());
    }

    @Test
    void mobileViewerLoadsItsUrlParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("url", "http://127.0.0.1/mobile?id=2");
        IFrame frame = new IFrame("iframeap");
        FormView view = new FormView(parameter, frame);
        ViewInvoiceMobileFormPlugin plugin = new ViewInvoiceMobileFormPlugin();
        view.addPlugin(plugin);
        plugin.afterBindData(new EventObject(view));
        assertEquals("http://127.0.0.1/mobile?id=2", frame.getSrc());
    }
}

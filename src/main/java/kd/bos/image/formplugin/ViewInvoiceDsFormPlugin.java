/*
 * Shows a page in an iframe, using a URL that another part of the program stores per user in
 * BosImageDistributeSessionCache. initialize registers this form for progress-bar events,
 * afterCreateNewData starts the bar, and every onProgress tick checks the cache again.
 */
package kd.bos.image.formplugin;

import java.util.EventObject;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ViewInvoiceDsFormPlugin extends AbstractFormPlugin implements ProgresssListener{

	private static final Log log = LogFactory.getLog(ViewInvoiceDsFormPlugin.class);
	private static final String KEY_PROGRESSBAR = "progressbarap";
	
	/**
	 * Both cache keys have the current user's id appended, so each user has separate entries.
	 */
	private final String cacheUrlKey = "ImageReviewDsUrl";
	private final String cachePageKey = "ImageReviewDsPageId";
	
	@Override
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		progressBar.addProgressListener(this);
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
		//开启进度条
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		progressBar.start();
	}
	
	@Override
	public void onProgress(ProgressEvent progressevent) {

		// 加载页面
		IFrame frame = this.getControl("iframeap");
		String userId = RequestContext.get().getUserId();
		String cachedUserPageIdKey = cachePageKey + userId;
		String pageId = BosImageDistributeSessionCache.get(cachedUserPageIdKey);
		log.info("pageId:" + pageId);
		if (StringUtils.isNotBlank(pageId)) {
			// The page id is written back on every tick while it is present, with 2 passed as its
			// last argument.
			BosImageDistributeSessionCache.put(cachedUserPageIdKey, pageId, 2);
			String cachedUserUrlKey = cacheUrlKey + userId;
			String url = BosImageDistributeSessionCache.get(cachedUserUrlKey);
			log.info("url:" + url);
			// The page cache remembers the last URL that was loaded, so the iframe's src changes
			// only when the cached URL changes.
			if (StringUtils.isNotBlank(url) && !url.equals(this.getPageCache().get(cachedUserUrlKey))) {
				frame.setSrc(url);
				this.getPageCache().put(cachedUserUrlKey, url);
			}
		}
	}
	
}

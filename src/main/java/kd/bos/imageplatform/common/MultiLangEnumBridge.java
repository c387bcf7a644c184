/*
 * Keeps an enum's text, resource ID and project, and loadKDString hands all three to ResManager on
 * each call, so the text comes back in the current language.
 */
package kd.bos.imageplatform.common;

import kd.bos.dataentity.resource.ResManager;

/** 枚举多语言文本：保存文本、资源标识和项目，取值时按当前语言加载 */
public class MultiLangEnumBridge {
	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}
}

/*
 * Chooses the NoticeImageSysHelper implementation for the enabled image system. A static
 * concurrent map caches one instance per config number. It is filled once at class load with a
 * built-in EAS entry plus every bas_imageconfig record that names a plugin class.
 * registerHelperInstance and removeHelperInstance change it at runtime. getInstance reads the
 * enabled system and looks up the EAS entry or the system's own number. On a miss it falls back to
 * a hard-coded mapping, which builds a new instance or throws KDBizException.
 */
package kd.bos.imageplatform.helper;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageSysEnum;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 实现类工厂（影像系统不同应用的实现类不同，采用此方法。） 切换类名：getInstance方法，系统中影像配置的编码，与集成的影像系统保持一致。
 */
public class NoticeImageSysFactory {

	private static final Log logger = LogFactory.getLog(NoticeImageSysFactory.class);

	/**
	 * The map is built once at class initialization, so config records added or changed later take
	 * effect only through registerHelperInstance or removeHelperInstance.
	 */
	private static ConcurrentHashMap<String, NoticeImageSysHelper> instanceMap = initMap();
	private static final String HISENSE = "HISENSE";

	/**
	 * 初始化instanceMap
	 * @return
	 */
	private static ConcurrentHashMap<String, NoticeImageSysHelper> initMap() {
		DynamicObject[] imageConfigArray = BusinessDataServiceHelper.load("bas_imageconfig", "number,imageplugin", null);
		ConcurrentHashMap<String, NoticeImageSysHelper> map = new ConcurrentHashMap<>(10);
		// 头部增加一个EAS下游系统的默认处理类
		map.put(ImageSysEnum.EAS.getValue(), new NoticeImageSysHelper_EAS());
		// With no config records, the map holds only the default EAS entry.
		if (imageConfigArray != null && imageConfigArray.length > 0) {
			// 自定义的影像系统的处理类
			for (DynamicObject imageConfig : imageConfigArray) {
				String number = imageConfig.getString("number");
				String className = imageConfig.getString("imageplugin");
				// A record with a blank plugin class is skipped; its number is then resolved by
				// the hard-coded fallback.
				if (!StringUtils.isEmpty(className)) {
					try {
						Class<?> clazz = Class.forName(className);
						// Reflection needs an accessible no-arg constructor; a load failure or
						// wrong type is only logged, so one bad record does not stop the others.
						Object instance = clazz.newInstance();
						if (!(instance instanceof NoticeImageSysHelper)) {
							logger.error("编码为" + number + "的实现类不是NoticeImageSysHelper的实现类");
						} else {
							// Records are added after the EAS default, so a record whose number
							// equals the EAS value replaces the built-in EAS helper.
							map.put(number, (NoticeImageSysHelper)instance);
						}
					} catch (Exception | LinkageError e) {
						logger.error("编码为" + number + "的处理类" + className + "实例化失败：" + e.getCause());
					}
				}
			}
		}
		return map;
	}

	/**
	 * 维护一个编码对应的处理类
	 * @param number
	 * @param className
	 */
	public static void registerHelperInstance(String number, String className) {
		// Replaces any existing entry for the number; on a reflection failure or wrong type it
		// only logs and leaves the map unchanged.
		try {
			Class<?> clazz = Class.forName(className);
			Object instance = clazz.newInstance();
			if (!(instance instanceof NoticeImageSysHelper)) {
				logger.error("编码为" + number + "的实现类不是NoticeImageSysHelper的实现类");
			} else {
				instanceMap.put(number, (NoticeImageSysHelper)instance);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			logger.error("编码为" + number + "的处理类" + className + "实例化失败：" + e.getCause());
		}
	}

	/**
	 * 移除一个编码的处理类实例
	 * @param number
	 */
	public static void removeHelperInstance(String number) {
		instanceMap.remove(number);
		logger.info("移除编码为" + number + "的NoticeImageSysHelper的实例");
	}

	// 获取当前实例
	public static NoticeImageSysHelper getInstance() {
		ImageSysInfo imageSysInfo = null;
		try {
			// Any failure reading the enabled system is reported as a single KDBizException asking
			// for an image system configuration.
			imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("无启用的影像系统配置，请联系系统管理员。", "NoticeImageSysFactory_0",
				"bos-image-formplugin"));
		}
		return getInstance(imageSysInfo);
	}

	// 获取imageSysInfo对应的实例
	public static NoticeImageSysHelper getImplInstance(ImageSysInfo imageSysInfo) {
		return getInstance(imageSysInfo);
	}

	// 内部公用方法，根据入参imageSysInfo获取实例
	private static NoticeImageSysHelper getInstance(ImageSysInfo imageSysInfo) {
		String number = imageSysInfo.getNumber();
		String externalerpNumber = imageSysInfo.getExternalerpNumber();

		NoticeImageSysHelper helperInstance = null;
		// The external ERP number takes precedence: a system numbered X whose external ERP number
		// is the EAS value gets the EAS helper, not the entry for X.
		if (ImageSysEnum.EAS.getValue().equals(externalerpNumber)) {
			helperInstance = instanceMap.get(ImageSysEnum.EAS.getValue());
		} else {
			helperInstance = instanceMap.get(number);
		}

		// Fallback instances are not stored in the map, so every cache miss builds a new one.
		if (helperInstance == null) {
			logger.info("从instanceMap中未找到对应的实例，使用旧方法寻找");
			helperInstance = getInstance(number, externalerpNumber);
		}

		if (helperInstance == null) {
			logger.error("无该影像系统:" + number);
			throw new KDBizException(
				String.format(ResManager.loadKDString("无该影像系统的处理类：%1$s", "NoticeImageSysFactory_2", "bos-image-formplugin"),
					number));
		}
		return helperInstance;
	}

	/**
	 * Maps known image system numbers to the built-in helpers and loads the HISENSE helper by
	 * class name; any other number throws, and the EAS check is repeated here.
	 */
	private static NoticeImageSysHelper getInstance(String number, String externalerpNumber) {
		NoticeImageSysHelper helperInstance = null;
		if (ImageSysEnum.EAS.getValue().equals(externalerpNumber)) {
			helperInstance = new NoticeImageSysHelper_EAS();
		} else {
			if (ImageSysEnum.DKWS.getValue().equals(number)) {
				helperInstance = new NoticeImageSysHelper_DKWS();
			} else if (ImageSysEnum.GXHC.getValue().equals(number)) {
				helperInstance = new NoticeImageSysHelper_GXHC();
			} else if (ImageSysEnum.FPY.getValue().equals(number)) {
				helperInstance = new NoticeImageSysHelper_FPY();
			} else if (ImageSysEnum.FPY_IMC.getValue().equals(number)) {
				helperInstance = new NoticeImageSysHelper_IMC();
			} else if (ImageSysEnum.NGXHC.getValue().equals(number)) {
				helperInstance = new NoticeImageSysHelper_NGXHC();
			} else {
				// Any HISENSE load or cast failure is logged and rethrown as a KDBizException
				// carrying the original message.
				if (HISENSE.equals(number)) {
					try {
						helperInstance =
							(NoticeImageSysHelper)Class.forName("com.hisense.bos.integration.siitplugin.CreateSiitBillApiService")
								.newInstance();
					} catch (Exception e) {
						logger.error("获取实例报错：" + e.getMessage(), e);
						throw new KDBizException(String
							.format(ResManager.loadKDString("获取实例报错：%1$s", "NoticeImageSysFactory_1", "bos-image-formplugin"),
								e.getMessage()));
					}
				} else {
					logger.error("无该影像系统:" + number);
					throw new KDBizException(String
						.format(ResManager.loadKDString("无该影像系统的处理类：%1$s", "NoticeImageSysFactory_2", "bos-image-formplugin"),
							number));
				}
			}
		}
		return helperInstance;
	}

}

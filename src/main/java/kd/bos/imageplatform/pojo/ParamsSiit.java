/*
 * Serializes the inherited Params request into a compact XML string rooted at params, with a
 * safety block of four text fields and then a serverbody holding servername, servertype and a
 * services list. toXml builds the dom4j tree, reflectXml adds one service node per Service, and
 * addFields walks each object's declared fields recursively. addFields writes simple values as
 * text and nests everything else.
 */
package kd.bos.imageplatform.pojo;

import com.siit.image.wscommon.obj.base.Params;
import com.siit.image.wscommon.obj.base.Safety;
import com.siit.image.wscommon.obj.base.Serverbody;
import com.siit.image.wscommon.obj.base.Service;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * <p>Description: 用xml域做返回传参对象</p> 
 */

public class ParamsSiit extends Params{
	private static final Log log = LogFactory.getLog(ParamsSiit.class);

	@Override
	public String toString() {
		// The class-name prefix is built first, so when toXml throws, the error and stack trace
		// are logged and only that prefix is returned instead of propagating.
		String tmp=getClass().getName()+":{";
		try {
			tmp += toXml() +"}";
		} catch (Exception e) {
			log.error("ParamsSiit.toXml()报错 :"+e.getMessage()+"\n"+Arrays.toString(e.getStackTrace()));
		}
		return tmp;
	}
	
	/**
	 * 用xml域做返回传参对象
	 * @return 紧凑格式的xml字符串
	 * @throws Exception 
	 */
	public String toXml() throws Exception{
		
		// 创建DOM对象_DOM树
		Document doc = DocumentHelper.createDocument();
		
		Element root = doc.addElement("params");

		/******************************safety start*****************************************/
		Element safetyElement = root.addElement("safety");

		// 加入safety属性
		Safety safety = getSafety();
		safetyElement.addElement("clientcode").setText(safety.getClientcode()); // 客户端代码
		safetyElement.addElement("servicecode").setText(safety.getServicecode()); // 服务代码
		safetyElement.addElement("time").setText(safety.getTime()); // 时间戳
		safetyElement.addElement("ticket").setText(safety.getTicket()); // 加密串

		/******************************safety end*****************************************/
		
		/******************************serverbody start*****************************************/
		Element serverbodyElement = root.addElement("serverbody");
		// 加入serverbody属性
		Serverbody serverbody = getServerbody();
	
		// 把servername加入到serverbody前面
		serverbodyElement.addElement("servername").setText(serverbody.getServername());
		// 把servertype加入到serverbody前面
		serverbodyElement.addElement("servertype").setText(serverbody.getServertype());

		Element servicesElement = serverbodyElement.addElement("services");

		List<Service> serviceList = serverbody.getServices(); // 参数值
		reflectXml(servicesElement, serviceList);
		OutputFormat format = OutputFormat.createCompactFormat();	
		StringWriter writer;

		writer = new StringWriter();
		XMLWriter output = new XMLWriter(writer, format);
		try{
			output.write(doc);  //添加后的DOM对象对象写入字符串
			// Closing the StringWriter does not discard its buffer, so writer.toString() below
			// still returns the written XML; an IOException is logged and rethrown to the caller.
			writer.close();
			output.close();
		}catch (IOException e) {
			log.error("国信转换参数IOException异常!抛出,不输出栈堆.异常信息:"+e);
			throw e;
		}
		return writer.toString();
	}

	/**
	 * <p>Description: 用反射机制依次对ServiceList的做处理，将ServiceList里的每一个Service里的
	 * 每一个属性，以及它属下的属性如果是自定义类型也做反射处理，直到对基本类型做了增加xml
	 * 节点的处理为止。</p> 
	 * @param servicesElement--用作上级节点的节点
	 * @param serviceList--需要做反射入xml域的数据集合
	 */
	private void reflectXml(Element servicesElement, List<Service> serviceList) {
	
		// A null or empty list leaves the services element with no children.
		if (serviceList == null || serviceList.size() <= 0) return;
		Iterator<Service> iterator = serviceList.iterator(); // 开始调用ServerName下的循环
		while (iterator.hasNext()) {
			Service service = iterator.next();
			Element serviceElement = servicesElement.addElement("service");
			// The service element is added before its fields, so if addFields fails partway the
			// exception is logged, the partly filled element stays, and the loop continues with
			// the next Service.
			try{
			addFields(service,serviceElement);
			}catch (SecurityException e) {
				log.error("国信转换参数SecurityException异常,吃掉,简单记录异常信息:",e);
			}catch (IllegalArgumentException e) {
				log.error("国信转换参数IllegalArgumentException异常,吃掉,简单记录异常信息:",e);
			}
		}
	}

	/**
	 * 把对象的每个声明属性递归地加入到element下，属性名作为节点名。
	 * @param obj 需要转换的对象
	 * @param element 上级节点
	 */
	private void addFields(Object obj,Element element){
		// getDeclaredFields returns only fields declared on the runtime class itself, so inherited
		// fields are not written.
		Field[] fields = obj.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			ReflectionUtils.makeAccessible(field);
			String fieldName = field.getName();
			
			// Static and compiler-generated fields are skipped, so only per-instance state becomes
			// child elements.
			if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) continue;
			Object fieldValue = null;
			try {
				fieldValue = field.get(obj);
			} catch (IllegalArgumentException e) {
				log.error("国信转换参数IllegalAccessException异常--不可访问,不组成xml的内容,吃掉,简单记录异常信息:",e);
			} catch (IllegalAccessException e) {
				log.error("国信转换参数IllegalAccessException异常,吃掉,简单记录异常信息:",e);
			}
			// A value that could not be read stays null and, like a real null, becomes an empty
			// element named after the field.
			if (fieldValue != null) {
				Class tempClass = fieldValue.getClass();
				Element tempEle = element.addElement(fieldName); // 构造内部元素
				// Text types are written via toString; for example, a BigDecimal 12.50 becomes the
				// text 12.50.
				if(isCdataType(tempClass)){ //转换类型为CDATA类型
					tempEle.setText(fieldValue.toString());
				}else if(fieldValue instanceof Iterable){ // 判断是否是集合
					//生成子标签名称：默认为属性名去掉最后一个字母
					String childName = fieldName.substring(0,fieldName.length()-1);
					//集合类型自带getChildName方法时，用它给出子标签名称
					Method getChildName =null;
					// Without a public no-argument getChildName on the collection's class, the
					// lookup exception is logged and the default child name is kept; for a field
					// named items that is item.
					try {
						getChildName = tempClass.getMethod("getChildName");
					} catch (Exception e) {
						log.error(e);
					}
					if(getChildName != null){
						try {
							childName = getChildName.invoke(fieldValue).toString();
						} catch (Exception e) {
							log.error(e);
						}
					}
					// 集合元素存放数据
					Iterable itAble = (Iterable) fieldValue;
					Iterator it = itAble.iterator();
					while (it.hasNext()){
						 Object next = it.next();
						 // Each collection element gets its own child node, holding either its
						 // text or, for other types, its own fields recursively.
						 Element childEle = tempEle.addElement(childName);
						 if(isCdataType(next.getClass())){ //集合元素为基本类型时直接写入文本
						 	childEle.setText(next.toString());
						 }else{
						 	addFields(next,childEle);
						 }
					}
				} else {
					// Any other object becomes a nested element of its own fields, so recursion
					// ends only at text values, nulls or objects without instance fields.
					addFields(fieldValue,tempEle);
				}
			} else {
				//如只无值则增加空标签
				element.addElement(fieldName).setText("");
			}
		}		
	}

	/**
	 * 方法名: isCdataType 判断类型是否直接作为文本写入xml：
	 * 基本类型、String、BigDecimal 及基本类型的包装类。
	 * 
	 * @param c
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	private boolean isCdataType(Class c) {
		// Field values arrive here already boxed, so in practice the wrapper checks below decide.
		if (c.isPrimitive()) return true;
		boolean result = false;
		// 基本类型（八种）及 BigDecimal
		result=c.equals(String.class)||c.equals(Boolean.class)||c.equals(Integer.class)||
		c.equals(Double.class)||c.equals(Short.class)||c.equals(Long.class) ||
		c.equals(Float.class)||c.equals(Character.class)||c.equals(BigDecimal.class);
		return result;
	}

}

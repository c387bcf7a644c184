/*
 * Starts an image rescan from an approval workflow when the current task's decision code contains
 * "rescan". notify reads the decision code and approval message from the task variables, finds the
 * image record for the bill whose id is the workflow business key, and passes that record's image
 * number to the image rescan service. It does so only when the image state is "2" or "4".
 */
package kd.bos.image.rescan;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * @Description 审批流退回到退扫
 */
public class RescanImageInWfApprovePlugin implements IWorkflowPlugin {
	private static final Log logger = LogFactory.getLog(RescanImageInWfApprovePlugin.class);

	@Override
	public void notify(AgentExecution execution) {
		logger.info("进入到退扫插件");
		TaskEntity currentTask = (TaskEntity)execution.getCurrentTask();
		if(currentTask != null){
			Map<String, Object> variables = currentTask.getVariables();
			String auditNumber = (String) variables.get("auditNumber");
			logger.info("决策编码为："+auditNumber);
			// Decision codes without "rescan" only produce a log line and leave the image
			// untouched.
			if(auditNumber.contains("rescan")){
				String businessKey = execution.getBusinessKey();
				logger.info("单据id为："+businessKey);
				// Only one mapping row is read for the bill; if none exists, nothing happens.
				DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "billid,imagenumber,imagestate", new QFilter[]{new QFilter("billid","=",businessKey)});
				if(billImageMap != null){
					String auditMessage = (String) currentTask.getVariable("auditMessage");
					// A JSON-object message is reduced to its zh_CN value, so a message like
					// {"zh_CN":"x"} is sent as x; plain text is sent unchanged.
					if (JSONObject.isValidObject(auditMessage)) {
						JSONObject jsonObject=JSONObject.parseObject(auditMessage);
						auditMessage = jsonObject.getString("zh_CN");
					}
					String imageNo = billImageMap.getString("imagenumber");
					String imageState = billImageMap.getString("imagestate");
					logger.info("影像编码为：" + imageNo + "，影像状态为：" + imageState);
					if ("2".equals(imageState) || "4".equals(imageState)) {
						try {
							// The current request user is passed as the operator. An exception is
							// logged and swallowed, so notify still returns normally.
							ImageServiceNewHelper.imageRescan(imageNo, auditMessage,RequestContext.get().getUserId(),1);
						}catch(Exception e) {
							logger.error("退扫发生异常：" + e);
						}
					}
				}
			}else{
				logger.info("决策项编码不包含rescan，不执行退扫");
			}
		}
	}
}

/*
 * Makes every operation it is attached to fail, because its end-of-transaction hook
 * unconditionally throws a business exception.
 */
package kd.bos.test;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public class SimulateExceptionPlugin extends AbstractOperationServicePlugIn{
    public SimulateExceptionPlugin(){}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
	    //在服务端事务内，事务结束之前抛出异常
		e.getOperationKey();
		// The message is fixed, so the same error appears whichever operation triggered it.
		throw new KDBizException("this is a simulateException in endOperationTransaction");
	}

	
}

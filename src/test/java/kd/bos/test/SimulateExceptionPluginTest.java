/*
 * Checks that SimulateExceptionPlugin fails a save in endOperationTransaction with a
 * KDBizException carrying its fixed message.
 */
package kd.bos.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;

class SimulateExceptionPluginTest {

    @Test
    void operationFailsAtTheEndOfItsTransaction() {
        KDBizException e = assertThrows(KDBizException.class, () -> new SimulateExceptionPlugin()
                .endOperationTransaction(new EndOperationTransactionArgs("save", new DynamicObject[0])));
        assertEquals("this is a simulateException in endOperationTransaction", e.getMessage());
    }
}

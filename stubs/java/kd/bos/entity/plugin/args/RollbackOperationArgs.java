package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's RollbackOperationArgs: the data entities of an operation whose transaction rolled back. */
public class RollbackOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntitys;

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntitys) {
        this.operationKey = operationKey;
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() { return dataEntitys; }
}

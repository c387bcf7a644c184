/*
 * Adds a new ImageStrategyDeleteValidator to the operation's validator list each time the engine
 * asks for validators.
 */
package kd.bos.image.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ImageStrategyDeletePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ImageStrategyDeleteValidator());
    }

}

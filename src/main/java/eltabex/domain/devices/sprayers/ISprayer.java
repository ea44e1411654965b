package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.ISourceDevice;

/**
 * A device that sprays particles as its spray model says (nozzle, sprinkler); its output says it
 * is spraying.
 */
public interface ISprayer extends ISourceDevice {

    /**
     * The spray comes from this model, not from the device.
     */
    SprayModel getSprayModel();

    void setSprayModel(SprayModel model);
}

/*
 * Unchecked error carrying an ErrorCode, message, cause and the Model object involved; toString
 * appends that object, or a placeholder when it is null, to the LayerException text.
 */
package com.calroto.sdk.core;

import com.calroto.sdk.model.Model;

public class LayerObjectException extends LayerException {

    private Model layerObject;

    public LayerObjectException(ErrorCode code, Model layerObject, String message, Throwable e) {
        super(code, message, e);
        this.layerObject = layerObject;
    }


    @Override
    public String toString() {
        return (layerObject != null)
               ? super.toString() + " : " + layerObject.toString()
               : super.toString() + " : <null LayerObject>";
    }
}

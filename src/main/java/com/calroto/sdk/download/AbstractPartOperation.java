/*
 * Base for operations that act on one message part: it passes the engine, callback and arguments
 * to Operation and keeps the part and a progress-capable callback for subclasses to read.
 */
package com.calroto.sdk.download;

import com.calroto.engine.core.Engine;
import com.calroto.engine.operation.Operation;
import com.calroto.sdk.messaging.sync.MessagePart;

public abstract class AbstractPartOperation<Targs, Tresults> extends Operation<Targs, Tresults> {
    private final ProgressCallback callback;
    private final MessagePart part;

    public AbstractPartOperation(Engine engine, ProgressCallback callback, Targs args, MessagePart part) {
        super(engine, callback, args);
        this.callback = callback;
        this.part = part;
    }

    public final MessagePart getPart() {
        return part;
    }

    public final ProgressCallback getCallback() {
        return callback;
    }

    /**
     * Callback that also receives byte progress, where offset is the position reached and length
     * is the total.
     */
    public interface ProgressCallback extends Operation.Callback {
        void onProgress(AbstractPartOperation partDownloadOperation, MessagePart messagePart, long offset, long length);
    }
}

/*
 * Wraps one request/response exchange around a shared holder. The constructor points both the
 * codec and the outgoing headers at that holder, so the header setters and out() shape what is
 * sent, and the codec fills what in() and the getters read back. reset must run before reuse so
 * that old bodies and headers do not leak into the next call.
 */
package org.brarimex.tm3.httpconnector.client;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.httpclient.model.StreamingCommand;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;

public class JSONCommand extends StreamingCommand<JSONCodec> {
    private final ExecutionObjectHolder _holder = new ExecutionObjectHolder();

    public JSONCommand() {
        setCodec(new JSONCodec(_holder));
        setHeaders(_holder.getRequestHeaderMap());
    }

    public OperationsExceptionValue getError() {
        // A missing or empty version header is reported as VERSION even when an error header is
        // present.
        String v = _holder.getResponseHeaderMap().get("gs4tr-ver");
        if (StringUtils.isEmpty(v)) {
            return OperationsExceptionValue.VERSION;
        }
        return OperationsExceptionValue.get(_holder.getResponseHeaderMap().get("gs4tr-err"));
    }

    public ExecutionObjectHolder getHolder() {
        return _holder;
    }

    public long getTime() {
        try {
            String t = _holder.getResponseHeaderMap().get("gs4tr-elt");
            if (StringUtils.isEmpty(t)) {
                return 0;
            }
            // Missing, empty or unparsable values all yield 0; for example "12ab" throws
            // NumberFormatException, which is caught and returned as 0.
            return Long.parseLong(t);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getVersion() {
        try {
            String v = _holder.getResponseHeaderMap().get("gs4tr-ver");
            if (StringUtils.isEmpty(v)) {
                return 0;
            }
            return Integer.parseInt(v);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getErrorMessage() {
        // Only a map-shaped body carries a message, taken from its "err" entry; a list, a scalar
        // or no body gives null.
        if (_holder.getResponseObject() instanceof Map<?, ?>) {
            return (String) ((Map<?, ?>) _holder.getResponseObject()).get("err");
        }
        return null;
    }

    public Object in() {
        return _holder.getResponseObject();
    }

    public void out(Object obj) {
        _holder.setRequestObject(obj);
    }

    public void reset() {
        _holder.setRequestObject(null);
        _holder.setResponseObject(null);
        _holder.getRequestHeaderMap().clear();
        _holder.getResponseHeaderMap().clear();
    }

    public void setCommand(Command cmd) {
        _holder.getRequestHeaderMap().put("gs4tr-cmd", cmd.getName());
    }

    public void setKey(String key) {
        _holder.getRequestHeaderMap().put("gs4tr-key", key);
    }

    public void setVersion(int version) {
        _holder.getRequestHeaderMap().put("gs4tr-ver", String.valueOf(version));
    }
}

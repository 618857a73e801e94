/*
 * Base for Restlet resources that route GET and POST through one getResponse method. Any failure
 * becomes an internal-server-error reply whose form carries an error code and a message. get and
 * post wrap exceptions in UserRuntimeException, and doCatch unwraps that wrapper again.
 */
package org.brarimex.tm3.util.rest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.brarimex.foundation3.core.exception.UserRuntimeException;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public abstract class AbstractServerResource extends ServerResource {

    @Override
    protected void doCatch(Throwable throwable) {
        // Unwrapping undoes the wrapping in get and post, so the log and the reply describe the
        // exception thrown by getResponse.
        final Throwable t = throwable instanceof UserRuntimeException ? throwable.getCause() : throwable;

        Log logger = getMainLogger();
        if (logger != null) {
            String message = t.getMessage();
            if (message == null) {
                // A fallback text from Messages is logged when the exception carries no message.
                message = Messages.getString("AbstractServerResource.0");
            }
            logger.error(message, t);
        }

        Response response = getResponse();

        response.setStatus(Status.SERVER_ERROR_INTERNAL, t);
        response.setEntity(RestHelper.buildRepresentation(new RestHelper.FormCallback() {
            @Override
            public void populateForm(Form form) {
                form.add(TransferElement.ERROR_CODE.name(), Integer.toString(ErrorCode.getErrorCode(t).getCode()));

                // Message and cause message are joined by a space, so "Import failed" and "disk
                // full" give "Import failed disk full". With no message, the cause message alone
                // is used, and with neither, the exception's toString.
                StringBuilder sb = new StringBuilder();
                String message = t.getMessage();
                String causeMessage = null;
                Throwable cause = t.getCause();
                if (cause != null) {
                    causeMessage = cause.getMessage();
                }
                if (StringUtils.isNotBlank(message)) {
                    sb.append(message);
                    if (StringUtils.isNotBlank(causeMessage)) {
                        sb.append(' ').append(causeMessage);
                    }
                } else if (StringUtils.isNotBlank(causeMessage)) {
                    sb.append(causeMessage);
                } else {
                    sb.append(t.toString());
                }

                form.add(TransferElement.ERROR_MESSAGE.name(), sb.toString());
            }
        }));
    }

    @Override
    protected Representation get() throws ResourceException {
        try {
            // GET has no request body, so getResponse receives null.
            return getResponse(null);
        } catch (Exception ex) {
            throw new UserRuntimeException(ex);
        }
    }

    protected abstract Log getMainLogger();

    protected abstract Representation getResponse(Representation request) throws Exception;

    @Override
    protected Representation post(Representation request) throws ResourceException {
        try {
            return getResponse(request);
        } catch (Exception ex) {
            throw new UserRuntimeException(ex);
        }
    }
}

/*
 * A Restlet server resource base that routes GET and POST to one abstract getResponse handler and
 * turns any failure into a 500 response. The form body of that response carries a numeric error
 * code and a message. Subclasses supply the handler and a logger. Handler exceptions are wrapped
 * in UserRuntimeException, and doCatch unwraps them again, so the code reflects the original
 * exception.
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

public abstract class AbstractServerResource extends ServerResource
	{
	protected void doCatch(Throwable throwable)
		{
		// Unwrapping restores the handler's exception; e.g. a wrapped TmIoException is reported
		// with code 1 rather than as UNKNOWN.
		Throwable error = (throwable instanceof UserRuntimeException) ? throwable.getCause() : throwable;

		Log mainLogger = getMainLogger();
		if (mainLogger != null)
			{
			// The default text replaces a null message only in the log entry, not in the response
			// body.
			String message = error.getMessage();
			if (message == null)
				message = Messages.getString("AbstractServerResource.0"); //$NON-NLS-1$

			mainLogger.error(message, error);
			}

		Response response = getResponse();
		response.setStatus(Status.SERVER_ERROR_INTERNAL, error);
		response.setEntity(RestHelper.buildRepresentation(new RestHelper.FormCallback()
			{
				@Override
				public void populateForm(Form form)
					{
					form.add(TransferElement.ERROR_CODE.name(),
							Integer.toString(ErrorCode.getErrorCode(error).getCode()));

					// The message joins the error text and the cause text with a space, e.g. "Lock
					// failed" and "timeout" give "Lock failed timeout"; if both are blank,
					// error.toString() is used.
					StringBuilder sb = new StringBuilder();
					String msg1 = error.getMessage();
					String msg2 = null;
					Throwable cause = error.getCause();
					if (cause != null)
						{
						msg2 = cause.getMessage();
						}
					if (StringUtils.isNotBlank(msg1))
						{
						sb.append(msg1);
						if (StringUtils.isNotBlank(msg2))
							{
							sb.append(' ').append(msg2);
							}
						}
					else if (StringUtils.isNotBlank(msg2))
						{
						sb.append(msg2);
						}
					else
						{
						sb.append(error.toString());
						}
					form.add(TransferElement.ERROR_MESSAGE.name(), sb.toString());
					}
			}));
		}

	@Override
	protected Representation get() throws ResourceException
		{
		try
			{
			// GET passes a null entity, so getResponse must accept null.
			return getResponse(null);
			}
		catch (Exception e)
			{
			throw new UserRuntimeException(e);
			}
		}

	protected abstract Log getMainLogger();

	protected abstract Representation getResponse(Representation entity) throws Exception;

	protected Representation post(Representation entity) throws ResourceException
		{
		try
			{
			return getResponse(entity);
			}
		catch (Exception e)
			{
			throw new UserRuntimeException(e);
			}
		}
	}

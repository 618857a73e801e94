/*
 * Static helpers for Restlet code: building form-encoded query strings and bodies through a
 * callback, composing resource references, and turning a response into a result or a typed
 * TmException. Error bodies are read as forms with ERROR_CODE and ERROR_MESSAGE fields, the same
 * names AbstractServerResource writes. They are then passed to ErrorCode.buildException, so both
 * sides must use the same TransferElement names and code numbers.
 */
package org.brarimex.tm3.util.rest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class RestHelper
	{
	private static final Log _logger = LogFactory.getLog(RestHelper.class);

	public static String buildQueryString(FormCallback formCallback)
		{
		// Elapsed time is always measured but logged only when debug is enabled.
		long startTime = System.currentTimeMillis();
		Form form = new Form();
		formCallback.populateForm(form);
		String out = form.getQueryString();

		long elapsedTime = System.currentTimeMillis() - startTime;
		if (_logger.isDebugEnabled())
			{
			_logger.debug(
					String.format(Messages.getString("RestHelper.0"), Thread.currentThread().getName(), elapsedTime)); //$NON-NLS-1$
			}

		return (out);
		}

	public static Representation buildRepresentation(FormCallback formCallback)
		{
		long startTime = System.currentTimeMillis();
		Form form = new Form();
		formCallback.populateForm(form);
		Representation out = form.getWebRepresentation();

		long elapsedTime = System.currentTimeMillis() - startTime;
		if (_logger.isDebugEnabled())
			{
			_logger.debug(
					String.format(Messages.getString("RestHelper.1"), Thread.currentThread().getName(), elapsedTime)); //$NON-NLS-1$
			}
		return (out);
		}

	public static Reference buildResourceReference(String serviceBaseUrl, String resourceBaseUrl, String queryString)
			throws TmException
		{
		// Both base parts are required, while the query is optional. The parts are joined with no
		// separator, so one of them must supply the slash; e.g. "A", "/b" and "x=1" give
		// "A/b?x=1".
		if (StringUtils.isEmpty(serviceBaseUrl) || StringUtils.isEmpty(resourceBaseUrl))
			{
			throw new TmException(Messages.getString("RestHelper.2")); //$NON-NLS-1$
			}

		StringBuilder sb = new StringBuilder();
		sb.append(serviceBaseUrl).append(resourceBaseUrl);
		if (StringUtils.isNotEmpty(queryString))
			{
			sb.append('?').append(queryString);
			}
		return (new Reference(sb.toString()));
		}

	public static <T> T getResult(Response response, ResponseCallback<T> callback) throws TmException
		{
		T out = null;
		Status status = response.getStatus();
		// On success the callback builds the result: an IOException becomes a TmIoException, a
		// TmException passes through unchanged, and any other failure is wrapped in a TmException.
		if (status.isSuccess())
			{
			try
				{
				out = callback.getResult(response);
				}
			catch (IOException e)
				{
				throw new TmIoException(e.getMessage(), e);
				}
			catch (TmException e)
				{
				throw e;
				}
			catch (Throwable e)
				{
				throw new TmException(e.getMessage(), e);
				}
			}
		else
			{
			String errorCode;
			String errorMessage = null;
			Representation entity = response.getEntity();
			// With no body there is no code to read, so the IO code (1) and the status text are
			// used.
			if (entity == null)
				{
				errorCode = Integer.toString(ErrorCode.IO.getCode());
				errorMessage = status.toString();
				}
			else if (MediaType.APPLICATION_WWW_FORM.equals(entity.getMediaType()))
				{
				Form form = new Form(entity);
				errorCode = form.getFirstValue(TransferElement.ERROR_CODE.name());
				errorMessage = form.getFirstValue(TransferElement.ERROR_MESSAGE.name());
				}
			else
				{
				// Any other body is treated as GENERAL (0) with its text as the message; if
				// reading the text fails, the message stays null and only a warning is logged.
				errorCode = Integer.toString(ErrorCode.GENERAL.getCode());
				try
					{
					errorMessage = entity.getText();
					}
				catch (Throwable e)
					{
					if (_logger.isWarnEnabled())
						{
						_logger.warn(Messages.getString("RestHelper.3"), e); //$NON-NLS-1$
						}
					}
				}
			throw ErrorCode.buildException(errorCode, errorMessage);
			}
		return (out);
		}

	public interface FormCallback
		{
		void populateForm(Form form);
		}

	public interface ResponseCallback<T>
		{
		T getResult(Response response) throws Exception;
		}
	}

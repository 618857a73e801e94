/*
 * Maps TM exception classes to numeric codes and back, so a server can send a code and a client
 * can rebuild an exception of the matching type. getErrorCode compares exact classes, and
 * buildException turns an int or string code back into an exception that carries the message and
 * the copyOf exception.
 */
package org.brarimex.tm3.util.rest;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmBackupException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmLockedException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmTimeoutException;
import org.brarimex.tm3.api.TmUpdateException;

/**
 * Encapsulates various exceptions as a single "Error Code" ENUM 
 */
public enum ErrorCode
	{
		/**
		 * The numbers are the wire values and are independent of declaration order; they must stay
		 * in step with the cases in buildException.
		 */
		BACKUP(7),
	GENERAL(0),
	IO(1),
	LOCKED(2),
	NON_MATCHING_LOCALES(3),
		PARSE(8),
	TIMEOUT(4),
	UNKNOWN(6),
	UPDATE(5);


	public static TmException buildException(int code, String message)
		{
		return (buildException(code, message, null));
		}

	public static TmException buildException(int code, String message, TmException copyOf)
		{
		// Code 6 (UNKNOWN) and any unlisted number fall through to a plain TmException, the only
		// path that substitutes a default message when the given one is blank.
		switch (code)
			{
			case 0:
				return new TmException(message, copyOf);
			case 1:
				return new TmIoException(message, copyOf);
			case 2:
				return new TmLockedException(message, copyOf);
			case 3:
				return new TmNonMatchingLocalesException(message, copyOf);
			case 4:
				return new TmTimeoutException(message, copyOf);
			case 5:
				return new TmUpdateException(message, copyOf);
				case 7:
					return new TmBackupException(message, copyOf);
				case 8:
					return new TmParseException(message, copyOf);			
			}
		return (new TmException(StringUtils.isNotBlank(message) ? message : Messages.getString("ErrorCode.0"), copyOf)); //$NON-NLS-1$
		}

	public static TmException buildException(String code, String message)
		{
		return (buildException(code, message, null));
		}

	public static TmException buildException(String code, String message, TmException copyOf)
		{
		int intCode;
		try
			{
			// A null or non-numeric string fails to parse and becomes 6, so it yields a plain
			// TmException.
			intCode = Integer.parseInt(code);
			}
		catch (Throwable thr)
			{
			intCode = UNKNOWN.getCode();
			}
		return (buildException(intCode, message, copyOf));
		}

	public static ErrorCode getErrorCode(Throwable thr)
		{
		if (thr == null)
			{
			// A null throwable yields null rather than UNKNOWN.
			return null;
			}

		// Exact class equality means a subclass of a listed exception does not match its parent,
		// so it is reported as UNKNOWN (6).
		if (TmException.class.equals(thr.getClass()))
			{
			return GENERAL;
			}
		else if (TmIoException.class.equals(thr.getClass()))
			{
			return IO;
			}
		else if (TmLockedException.class.equals(thr.getClass()))
			{
			return LOCKED;
			}
		else if (TmNonMatchingLocalesException.class.equals(thr.getClass()))
			{
			return NON_MATCHING_LOCALES;
			}
		else if (TmTimeoutException.class.equals(thr.getClass()))
			{
			return TIMEOUT;
			}
		else if (TmUpdateException.class.equals(thr.getClass()))
			{
			return UPDATE;
			}
		else if (TmParseException.class.equals(thr.getClass()))
			{
			return PARSE;
			}
		else if (TmBackupException.class.equals(thr.getClass()))
			{
			return BACKUP;
			}		
		return UNKNOWN;
		}

	private int _code;

	ErrorCode(int code)
		{
		_code = code;
		}

	public int getCode()
		{
		return _code;
		}
	}

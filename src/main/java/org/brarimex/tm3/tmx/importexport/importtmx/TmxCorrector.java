/*
 * Turns TU records from a reader queue into Wordfast-style translation units and pushes them,
 * together with error and warning records, onto a corrector queue. correct drains the reader queue
 * through processElement until it gets null, then signals the end with producerDone. For each TU,
 * processElement finds the TUV in the first configured pair's source language. It then builds one
 * wfTu for each TUV whose language equals any pair's target, taking the date, user, usage count
 * and up to four configured prop values from the TU and TUV, and encoding and checking both
 * segments through WordFastCodecTmx, SegmentChecker and restoreTagInformation. toWordFastDate,
 * encodeTmx and encodeUnicodeChars are static helpers for the date and segment text forms.
 */
package org.brarimex.tm3.tmx.importexport.importtmx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.util.wordfast.WordFastCodecTmx;
import org.brarimex.tm3.wf.common.WordFastDate;

public class TmxCorrector
{
	private ImportOptions _importOptions;
	private ReaderResultQueue _readerQueue;
	private ReaderResultQueue _correctorQueue;
	/**
	 * Rebuilt for each segment checked and so holds only the latest check's outcome;
	 * processElement reads it right after each construction.
	 */
	private SegmentChecker _segmentCheck;
	/**
	 * Finds the inline codes already produced by WordFastCodecTmx; restoreTagInformation walks its
	 * matches.
	 */
	private static Pattern s_ampersands = WordFastCodec.s_ampersands;
	/**
	 * Matches self-closing ut elements lazily, so each match ends at the first "/>"; DOTALL lets a
	 * tag span line breaks.
	 */
	private static Pattern s_tags = Pattern.compile("<ut[^<]*?/>", Pattern.DOTALL);

	/**
	 * One output unit per source/target pair. processElement fixes langPair at construction as
	 * "src-trg" in lower case, while the language getters return upper case.
	 */
	public static class wfTu
	{
		private String langPair;
		private String wfDate;
		private String reuseCounter;
		private String user;
		private String srcLang;
		private String trgLang;
		private String source;
		private String target;
		private String attributes;

		public wfTu(String langPair)
		{
			this.langPair = langPair;
		}

		public String getLangPair()
		{
			return langPair;
		}

		public String getAttributes()
		{
			return attributes;
		}

		public void setAttributes(String attributes)
		{
			this.attributes = attributes;
		}

		public String getReuseCounter()
		{
			return reuseCounter;
		}

		public void setReuseCounter(String reuseCounter)
		{
			this.reuseCounter = reuseCounter;
		}

		public String getSource()
		{
			return source;
		}

		public void setSource(String source)
		{
			this.source = source;
		}

		/**
		 * Upper-cases on read, so a stored "en" comes back as "EN".
		 */
		public String getSrcLang()
		{
			return srcLang.toUpperCase(Locale.ROOT);
		}

		public void setSrcLang(String srcLang)
		{
			this.srcLang = srcLang;
		}

		public String getTarget()
		{
			return target;
		}

		public void setTarget(String target)
		{
			this.target = target;
		}

		public String getTrgLang()
		{
			return trgLang.toUpperCase(Locale.ROOT);
		}

		public void setTrgLang(String trgLang)
		{
			this.trgLang = trgLang;
		}

		public String getUser()
		{
			return user;
		}

		public void setUser(String user)
		{
			this.user = user;
		}

		public String getWfDate()
		{
			return wfDate;
		}

		public void setWfDate(String wfDate)
		{
			this.wfDate = wfDate;
		}
	}
	
	/**
	 * _segmentCheck is not set here; processElement creates a new checker for each segment.
	 */
	public TmxCorrector(ReaderResultQueue readerQueue, ReaderResultQueue correctorQueue, ImportOptions importOptions) throws Exception
	{
		_importOptions = importOptions;
		_readerQueue = readerQueue;
		_correctorQueue = correctorQueue;
	}
	
	public void correct() throws Exception
	{
        ReaderResult data = _readerQueue.get();
        
        // processElement always returns true, so only a null from the reader queue ends the loop.
        while (data != null && processElement(data)) 
        {
            data = _readerQueue.get();         
        }
		// Tells consumers of the corrector queue that no more results follow; this is also reached
		// when the first get already returns null.
		_correctorQueue.producerDone();
	}
	
	public boolean processElement(ReaderResult data) throws Exception
	{
		// status 1: error result, passed on unchanged
		if (data.getStatus() == 1)
		{
			_correctorQueue.put(data);
		}
		else
		{
			// Results flagged as on-start are dropped: nothing is queued for them.
			if (!data.isOnStart())
			{
				try
				{
					List<ImportOptions.LanguagePair> localesPairs = _importOptions.getFinalLanguagePairs();

                    // Only the first language pair's source decides which TUV is the source; the
                    // other pairs contribute only their targets.
                    String finalSrcLang = localesPairs.get(0).getSource().toLowerCase(Locale.ROOT);
					List<String> finalAttributes = _importOptions.getFinal4AttributesNames();
					
					Element srcSeg = null;
	                boolean findSource = false;					
	            	TmxReader.TU tmxTu = (TmxReader.TU) data.getResultObject();
	                // If several TUVs carry the source language, the last one's seg is used.
	                for(int i = 0; i < tmxTu.getTuvs().size(); i++)
	            	{
	                	Element tuv = tmxTu.getTuvs().get(i);
	                	// Lower-cases the TUV lang so that the comparison with the lower-cased
	                	// configured languages ignores case.
	                	String locale = tuv.attributeValue("lang").trim().toLowerCase(Locale.ROOT);
	    				if (locale != null)
	    		        {
	                		if (locale.equals(finalSrcLang))
	                		{
	                			findSource = true;
	                			srcSeg = tuv.element("seg");
	                		}
	    		        }
	            	}
	                // With no source TUV, the TU yields nothing at all, not even a warning.
	                if (findSource)
	                {
	                	for(int i = 0; i < tmxTu.getTuvs().size(); i++)
		            	{
		                	Element tuv = tmxTu.getTuvs().get(i);
		                	String locale = tuv.attributeValue("lang").trim().toLowerCase(Locale.ROOT);
		    				if (locale != null)
		    		        {
		    					// A TUV that matches the targets of several pairs produces one
		    					// unit for each matching pair.
		    					for (ImportOptions.LanguagePair localePair : localesPairs)
		    					{
			    					String finalTrgLang = localePair.getTarget().toLowerCase(Locale.ROOT);
			                		if (locale.equals(finalTrgLang))
			                		{
			                			wfTu tu = new wfTu(finalSrcLang + "-" + finalTrgLang);
		
										tu.setSrcLang(finalSrcLang);
										tu.setTrgLang(finalTrgLang);									
										// Dates apply in rising priority: current time, TUV
										// creationdate, TUV changedate, TU creationdate, TU
										// changedate, and the last non-null one wins. Example: a
										// TUV changedate plus a TU creationdate gives the TU
										// creationdate.
										String wfDate = WordFastDate.valueOf(new Date());
										String creationdate = tuv.attributeValue("creationdate");
										if (creationdate != null)
											wfDate = toWordFastDate(creationdate);
										String changedate = tuv.attributeValue("changedate");
										if (changedate != null)
											wfDate = toWordFastDate(changedate);
										
										creationdate = tmxTu.getTu().attributeValue("creationdate");
										if (creationdate != null)
											wfDate = toWordFastDate(creationdate);
										changedate = tmxTu.getTu().attributeValue("changedate");
										if (changedate != null)
											wfDate = toWordFastDate(changedate);
										tu.setWfDate(wfDate);
										
										// Same priority order as the date, except that blank ids
										// are ignored, so a blank TU changeid keeps an earlier id;
										// the user stays an empty string if no id is set.
										String user = "";
										String creationid = tuv.attributeValue("creationid");									
										if (creationid != null)
											if (!creationid.trim().equals(""))
											{
												user = creationid;
											}
										String changeid = tuv.attributeValue("changeid");
										if (changeid != null)
											if (!changeid.trim().equals(""))
											{
												user = changeid;
											}
										creationid = tmxTu.getTu().attributeValue("creationid");
										if (creationid != null)
											if (!creationid.trim().equals(""))
											{
												user = creationid;
											}
										changeid = tmxTu.getTu().attributeValue("changeid");
										if (changeid != null)
											if (!changeid.trim().equals(""))
											{
												user = changeid;
											}
										tu.setUser(user);
										
										// Only the TUV's usagecount is read, not the TU's; a
										// missing one gives "0".
										String reuseCounter = "0";
										String usagecount = tuv.attributeValue("usagecount");
										if (usagecount != null)
											reuseCounter = usagecount;
										tu.setReuseCounter(reuseCounter);
										
										String srcTagInformation = null;
										String trgTagInformation = null;
										
										String att1Value = "";
										String att2Value = "";
										String att3Value = "";
										String att4Value = "";
										
										// export final 4 attrib
										List<Element> props = tmxTu.getProps();
										int attributeCount = 0;
										// Tag-order props are kept for restoreTagInformation. Any
										// other prop whose type equals one of the first four
										// configured attribute names fills that slot, and a later
										// prop of the same type overwrites an earlier one.
										for (Object prop : props)
										{
											Element propElement = (Element) prop;
											String type = propElement.attributeValue("type");								
											String value = propElement.getText();								
											if (type == null)
												continue;
											if (type.equals("x-source-tags") || type.equals("x-target-tags"))
											{
												if (type.equals("x-source-tags"))
												{
													srcTagInformation = value;										
												}
												if (type.equals("x-target-tags"))
												{
													trgTagInformation = value;
												}
											}
											else
											{
												if (!type.trim().equals(""))
												{
													if (finalAttributes.size() > 0)
														if (finalAttributes.get(0).equals(type))
														{
															att1Value = value;
															attributeCount++;
														}
													if (finalAttributes.size() > 1)
														if (finalAttributes.get(1).equals(type))
														{
															att2Value = value;
															attributeCount++;
														}
													if (finalAttributes.size() > 2)
														if (finalAttributes.get(2).equals(type))
														{
															att3Value = value;
															attributeCount++;
														}
													if (finalAttributes.size() > 3)
														if (finalAttributes.get(3).equals(type))
														{
															att4Value = value;
															attributeCount++;
														}
												}
											}
										}

										// Always four tab-separated fields, empty for unset slots.
										// Example: with names [Client, Project] and only a Client
										// prop of value A, the result is "A\t\t\t".
										tu.setAttributes(att1Value + "\t" + att2Value + "\t" + att3Value + "\t" + att4Value);
										
										boolean isValid = true;
										boolean skip = false;
										String message = "";						
										
										// get source segment
										String source = XmlUtils.getInnerXml(srcSeg);
										// The same map is passed to the target encoder, so it sees
										// the tags registered while encoding the source.
										HashMap<String, Character> tags = new HashMap<String, Character>();
										String wfSource = WordFastCodecTmx.encodeTmxSource(source, tags);
										_segmentCheck = new SegmentChecker(wfSource, true);
										// An error (empty source or RTF code) skips the pair. A
										// fix-up (tab or line break) keeps the cleaned text and
										// marks the unit invalid, so a warning follows it.
										if (_segmentCheck.isNotCorrect())
										{
											isValid = false;
											if (_segmentCheck.isError())
												skip = true;
											else
												wfSource = _segmentCheck.getCleanedSegment();
											message = _segmentCheck.getMessage();
										}
										// Tag letters are restored only after the check, so the
										// check sees the codes as the encoder produced them.
										if (srcTagInformation != null)
										{
											wfSource = restoreTagInformation(wfSource, srcTagInformation);
										}
										tu.setSource(wfSource);
										
										// get target segment
										if (!skip)
										{
											Element trgSeg = tuv.element("seg");
										    String target = XmlUtils.getInnerXml(trgSeg);
											String wfTarget = WordFastCodecTmx.encodeTmxTarget(target, tags);
											_segmentCheck = new SegmentChecker(wfTarget, false);
											if (_segmentCheck.isNotCorrect())
											{
												isValid = false;
												if (_segmentCheck.isError())
													skip = true;
												else
													wfTarget = _segmentCheck.getCleanedSegment();
												// Fix-up notes from source and target are
												// concatenated; a target error replaces the message
												// with the target's reason alone.
												if (!skip)
													message += _segmentCheck.getMessage();
												else
													message = _segmentCheck.getMessage();
												
											}
											if (trgTagInformation != null)
											{
												wfTarget = restoreTagInformation(wfTarget, trgTagInformation);
											}
											tu.setTarget(wfTarget);
										}
										// A skipped pair yields only an error result and no unit.
										if (skip)
										{
                                            ReaderError error;
                                            ReaderResult rr;
                                            error = new ReaderError(message);
                                            rr = new ReaderResult();
                                            rr.setResultObject(error);
                                            rr.setError("error");
                                            _correctorQueue.put(rr);
										}
										else
										{
                                            ReaderError error;
                                            ReaderResult rr;
                                            rr = new ReaderResult();
                                            rr.setResultObject(tu);
                                            _correctorQueue.put(rr);

                                            // The warning is queued right after its unit, so
                                            // consumers see the unit first.
                                            if (!isValid)
											{
                                                error = new ReaderError(message);
                                                rr = new ReaderResult();
                                                rr.setResultObject(error);
                                                rr.setError("warning");
                                                _correctorQueue.put(rr);
											}
										}
			                		}			                	
		    					}
		    				}
		            	}
	                }
				}
				catch(Exception ex)
				{
                    // Any exception aborts the rest of this TU. Units already queued for earlier
                    // pairs stay queued, and this error result follows them.
                    ReaderError error;
                    ReaderResult rr;
                    error = new ReaderError(ex.getMessage());
                    rr = new ReaderResult();
                    rr.setResultObject(error);
                    rr.setError("error");
                    _correctorQueue.put(rr);
				}
			}
		}

		return true;
	}

	/**
	 * Converts a TMX date of the form yyyyMMddTHHmmssZ into yyyyMMdd~HHmmss by keeping the
	 * 8-character date part and the first six characters of a 7-character time part. Any other
	 * shape returns the current local time in the same format.
	 */
	public static String toWordFastDate(String tmxDate)
	{
		Calendar now = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd~HHmmss");		
		String wfDate = formatter.format(now.getTime());		
		
		// Splitting on T leaves one part when there is no T, so even a valid 8-digit date without
		// a time falls back to the current time.
		String[] daytime = tmxDate.split("T");
		StringBuilder sb = new StringBuilder();
		if (daytime.length > 0)
		{
			if (daytime[0].length() == 8)
			{
				sb.append(daytime[0]);
				sb.append("~");
				if (daytime.length > 1)
				{
					if (daytime[1].length() == 7)
					{
						sb.append(daytime[1].substring(0,6));
						wfDate = sb.toString();
					}					
				}
			}
		}		
		return wfDate;
	}
	
	/**
	 * Classifies one encoded segment: an error means the pair is dropped, while notCorrect without
	 * an error means the cleaned segment is used and a warning is queued.
	 */
	class SegmentChecker
	{
		private String _segment;
		private boolean _notCorrect;
		private boolean _error;
		private String _message = "";
		
		public SegmentChecker(String segment, boolean source)
		{
			_segment = segment;
			setNotCorrect(false);
			setError(false);
			// A blank or whitespace-only segment is an error for a source but only a warning for a
			// target, whose cleaned segment becomes empty.
			if (segment.trim().equals(""))
			{
				setNotCorrect(true);
				_segment = "";
				if (source)
				{
					setError(true);
					_message = "empty source skipped";
					return;
				}
				else
					_message = "empty target";
				return;
			}

			// Codes starting with &t=\ or &t={ are rejected as RTF on either side, and no cleanup
			// is attempted.
			if ((segment.indexOf("&t=\\") > -1) || (segment.indexOf("&t={") > -1))
			{
				setNotCorrect(true);
				setError(true);
				_message = "found rtf tag";
				return;
			}
			
			setNotCorrect(false);
			setError(false);

			// The tab test looks at the original segment; the replacement is stored in _segment,
			// which the line-break step then works on.
			if (segment.indexOf("\t") > -1)
			{
				_segment = segment.replaceAll("\t", " ");
				setNotCorrect(true);
				if (source)
					_message = "replace tab in source ";
				else
					_message = "replace tab in target ";
			}

			if ((segment.indexOf("\r") > -1) || (segment.indexOf("\n") > -1))
			{
				// \r\n becomes one space before any lone \r or \n is replaced. The message is
				// appended to, so a segment with both a tab and a line break reports both.
				_segment = _segment.replaceAll("\r\n", " ");
				_segment = _segment.replaceAll("\r", " ");
				_segment = _segment.replaceAll("\n", " ");
				setNotCorrect(true);
				if (source)
					_message += "carriage return replaced in source ";
				else
					_message += "carriage return replaced in target ";
			}

			if ((segment.indexOf("&'26;") <= -1) && (segment.indexOf("&") > -1))
			{
			}
		}
		
		public boolean isNotCorrect()
		{
			return _notCorrect;
		}
		
		public void setNotCorrect(boolean flag)
		{
			this._notCorrect = flag;
		}
		
		public String getMessage()
		{
			return _message;
		}
		
		public String getCleanedSegment()
		{
			return _segment;
		}
		
		public boolean isError()
		{
			return _error;
		}
		
		public void setError(boolean error)
		{
			this._error = error;
		}
	}
	
	///////////////////////////////////////////////////////////////////
    // BEGIN 
    //     - encodeTmx
    //     - encodeUnicodeChars
    //     - restoreTagInformation
    //////////////////////////////////////////////////////////////////
	
	/**
	 * Replaces information stored in x-source-tags and x-target-tags
	 * custom TMX properties with the original information about
	 * inline tags contained in the source or target segment.
	 * Returns the modified <code>wordfastSegment</code> segment. 
	 * 
	 * @param wordfastSegment
	 * @param tagOrder
	 * 
	 * @return segment
	 */
	protected String restoreTagInformation( String wordfastSegment, String tagOrder)
	{
		// tagOrder is a comma list of n=letter entries, where the nth entry describes the nth t, f
		// or j code in the segment.
		StringBuffer result = new StringBuffer();
		String[] letters = tagOrder.split(",");
		Matcher matcher = s_ampersands.matcher(wordfastSegment);
		int pos = 0;
		int xAttr = 0;
		String replacement = "";
		while (matcher.find(pos))
		{
			String match = matcher.group();			
			// Only codes whose second character is t, f or j consume an entry; all other matches
			// are copied unchanged.
			if ((match.charAt(1) == 't') || (match.charAt(1) == 'f') || (match.charAt(1) == 'j'))
			{
				// The entry must carry its 1-based position. Example: with tagOrder "1=C,2=D", a
				// match &tA; becomes &tC;, and an entry out of sequence gives the letter X
				// instead.
				if ( letters[xAttr].startsWith((xAttr+1)+"=") )
				{					
					String letter = letters[xAttr].substring(letters[xAttr].indexOf("=")+1);
					replacement = "&" + match.charAt(1) + letter + ";";
				}
				else
					replacement = "&" + match.charAt(1) + "X;";
				// More such codes than entries raises ArrayIndexOutOfBoundsException, which
				// processElement's catch turns into an error result.
				xAttr++;
			}
			else
				replacement = match;
			
			result.append(wordfastSegment.substring(pos, matcher.start()));
			result.append(replacement);
			pos = matcher.end();
		}
		result.append(wordfastSegment.substring(pos));
		
		// A blank result comes back as null rather than as an empty string.
		if ( result.toString().trim().equals("") )
			return null;
		return result.toString();
	}
	
	/**
	 * Each distinct ut tag gets the next letter from 'A', and a repeat reuses its letter through
	 * tags. Text between tags is entity-decoded before escaping, so "&amp;" ends up as "&'26;".
	 */
	public static String encodeTmx(String s, Map<String, Character> tags)
	{
		StringBuffer result = new StringBuffer();
		int pos = 0, start, end;
		char count = 'A';
		Character tagChar;

		Matcher matcher = s_tags.matcher(s);
		while ( matcher.find(pos) )
		{
			start = matcher.start();
			end = matcher.end();
			String tag = s.substring(start, end);
			
			// Text before each tag is entity-decoded, then &, U+00AE and U+00A9 are escaped.
			result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos, start))));

			// Once count passes 0x84, no letters are handed out, and further tags, even ones seen
			// before, are left out of the output.
			if (count <= (char)0x84)
			{
				if ( (tagChar = tags.get(tag)) != null )
					result.append("&t").append(tagChar.charValue()).append(";");
				else
				{
					// Registers the tag in the caller's map, so a repeat in this call or a later
					// call with the same map reuses its letter.
					tags.put(tag, new Character(count));
					result.append("&t").append(count++).append(";");
				}
			}
			
			pos = end;
		}

		// Text after the last tag, or the whole string when no tag matches, gets the same decoding
		// and escaping.
		result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos))));
		
		return result.toString();
	}

	/**
	 * Escapes only three characters into &'XX; hex form and copies every other char, including
	 * other non-ASCII ones, as is. Example: "a&b" becomes "a&'26;b".
	 */
	private static String encodeUnicodeChars(String s)
	{
		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case 0x00AE : result.append("&'AE;"); break;
				case 0x00A9 : result.append("&'A9;"); break;
				case '&' : result.append("&'26;"); break;
				default : result.append(ch);
			}
		}
		return result.toString();
	}
	
	//////////////////////////////////////////////////////////
	// END
	////////////////////////////////////////////////////////////
	
}

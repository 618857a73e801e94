/*
 * Wraps one phase element and reads or writes its attributes directly on that element, so every
 * setter changes the document tree it belongs to. Identity is the phase-name attribute, which
 * equals and hashCode both use. Dates are stored as UTC text and parsed back, with a fallback for
 * text that lacks a timezone. Phase and process names are checked before they are written.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlUtils;

public class XliffPhase {

    private Element _phase;

    /**
     * Protected access lets classes in this package, such as XliffHeader's phase iterator, wrap
     * existing elements.
     */
    protected XliffPhase(Element phase) {
        _phase = phase;
    }

    public String asXML() {
        return getPhase().asXML();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof XliffPhase)) {
            return false;
        }

        XliffPhase other = (XliffPhase) obj;

        // Two wrappers around different elements are equal when their phase-name attributes match.
        return getPhaseName().equals(other.getPhaseName());
    }

    @Override
    public int hashCode() {
        String phaseName = getPhaseName();
        // A missing phase name hashes to 0.
        return phaseName == null ? 0 : phaseName.hashCode();
    }

    public String getCompanyName() {
        return getPhase().attributeValue(XliffAttribute.COMPANY_NAME.attribute());
    }

    public String getContactName() {
        return getPhase().attributeValue(XliffAttribute.CONTACT_NAME.attribute());
    }

    public String getContactEmail() {
        return getPhase().attributeValue(XliffAttribute.CONTACT_EMAIL.attribute());
    }

    public String getContactPhone() {
        return getPhase().attributeValue(XliffAttribute.CONTACT_PHONE.attribute());
    }

    /**
     * A missing or empty attribute gives null. Otherwise UTC.parse is tried first and
     * parseNoTimezone only when it returns null, so text that neither accepts yields null.
     */
    public Date getDate() {
        Date date = null;

        String dateValue = getPhase().attributeValue(XliffAttribute.DATE.attribute());
        if (StringUtils.isNotEmpty(dateValue)) {
            date = UTC.parse(dateValue);
            if (date == null) {
                date = UTC.parseNoTimezone(dateValue);
            }
        }

        return date;
    }

    public String getPhaseName() {
        return getPhase().attributeValue(XliffAttribute.PHASE_NAME.attribute());
    }

    public String getProcessName() {
        return getPhase().attributeValue(XliffAttribute.PROCCES_NAME.attribute());
    }

    public String getToolId() {
        return getPhase().attributeValue(XliffAttribute.TOOL_ID.attribute());
    }

    public String getJobId() {
        return getPhase().attributeValue(XliffAttribute.JOB_ID.attribute());
    }

    /**
     * addAttribute replaces any existing value, and in dom4j a null value removes the attribute.
     */
    public void setCompanyName(String companyName) {
        getPhase().addAttribute(XliffAttribute.COMPANY_NAME.attribute(), companyName);
    }

    public void setContactName(String contactName) {
        getPhase().addAttribute(XliffAttribute.CONTACT_NAME.attribute(), contactName);
    }

    public void setContactEmail(String contactEmail) {
        getPhase().addAttribute(XliffAttribute.CONTACT_EMAIL.attribute(), contactEmail);
    }

    public void setContactPhone(String contactPhone) {
        getPhase().addAttribute(XliffAttribute.CONTACT_PHONE.attribute(), contactPhone);
    }

    /**
     * A null date is ignored, leaving any stored date in place rather than clearing it.
     */
    public void setDate(Date date) {
        if (date != null) {
            getPhase().addAttribute(XliffAttribute.DATE.attribute(), UTC.valueOf(date));
        }
    }

    public void setPhaseName(String phaseName) {
        // The name must be non-blank and a valid NMTOKEN according to XmlUtils. Unlike
        // XliffHeader.addPhase, no duplicate check is made here.
        if (StringUtils.isBlank(phaseName) || !XmlUtils.isNMTOKEN(phaseName)) {
            throw new RuntimeException(Messages.getString("XliffPhase.0"));
        }
        getPhase().addAttribute(XliffAttribute.PHASE_NAME.attribute(), phaseName);
    }

    public void setProcessName(String processName) {
        // A blank process name throws before anything is written.
        if (StringUtils.isBlank(processName)) {
            throw new RuntimeException(Messages.getString("XliffPhase.1"));
        }
        getPhase().addAttribute(XliffAttribute.PROCCES_NAME.attribute(), processName);
    }

    public void setToolId(String toolId) {
        getPhase().addAttribute(XliffAttribute.TOOL_ID.attribute(), toolId);
    }

    public void setJobId(String jobId) {
        getPhase().addAttribute(XliffAttribute.JOB_ID.attribute(), jobId);
    }

    private Element getPhase() {
        return _phase;
    }
}

/*
 * Carries the data for an update call: a list of elements of type T, an UpdateOption, and source
 * and target accept locales. All four are set through the constructor or the setters without
 * checks, so any of them may be null. equals requires the same runtime class and compares all four
 * fields, and hashCode mixes the same four fields, so the two stay consistent.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.foundation.locale.Locale;

public abstract class AbstractUpdateRequest<T> {

    private List<T> _elements;

    private UpdateOption _option;

    private Locale _sourceAcceptLocale;

    private Locale _targetAcceptLocale;

    public AbstractUpdateRequest(List<T> elements, UpdateOption option, Locale sourceAcceptLocale,
            Locale targetAcceptLocale) {
        // The list reference is kept as given, so later changes by the caller to that list change
        // this request's content and its hash code.
        this._elements = elements;
        this._option = option;
        this._sourceAcceptLocale = sourceAcceptLocale;
        this._targetAcceptLocale = targetAcceptLocale;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractUpdateRequest<?> other = (AbstractUpdateRequest<?>) obj;
        // List.equals compares element by element in order, so the same elements in a different
        // order make requests unequal.
        if (_elements == null) {
            if (other._elements != null) {
                return false;
            }
        } else if (!_elements.equals(other._elements)) {
            return false;
        }
        // The option is compared by reference, not through equals.
        if (_option != other._option) {
            return false;
        }
        if (_sourceAcceptLocale == null) {
            if (other._sourceAcceptLocale != null) {
                return false;
            }
        } else if (!_sourceAcceptLocale.equals(other._sourceAcceptLocale)) {
            return false;
        }
        if (_targetAcceptLocale == null) {
            if (other._targetAcceptLocale != null) {
                return false;
            }
        } else if (!_targetAcceptLocale.equals(other._targetAcceptLocale)) {
            return false;
        }
        return true;
    }

    public List<T> getElements() {
        return _elements;
    }

    public UpdateOption getOption() {
        return _option;
    }

    public Locale getSourceAcceptLocale() {
        return _sourceAcceptLocale;
    }

    public Locale getTargetAcceptLocale() {
        return _targetAcceptLocale;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each null field adds 0. For example, an all-null request hashes to 31*(31*(31*(31*1))) =
        // 923521.
        result = prime * result + (_elements == null ? 0 : _elements.hashCode());
        result = prime * result + (_option == null ? 0 : _option.hashCode());
        result = prime * result + (_sourceAcceptLocale == null ? 0 : _sourceAcceptLocale.hashCode());
        result = prime * result + (_targetAcceptLocale == null ? 0 : _targetAcceptLocale.hashCode());
        return result;
    }

    public void setElements(List<T> elements) {
        this._elements = elements;
    }

    public void setOption(UpdateOption option) {
        this._option = option;
    }

    public void setSourceAcceptLocale(Locale sourceAcceptLocale) {
        this._sourceAcceptLocale = sourceAcceptLocale;
    }

    public void setTargetAcceptLocale(Locale targetAcceptLocale) {
        this._targetAcceptLocale = targetAcceptLocale;
    }

}

/*
 * An abstract holder for a list of attribute penalty specs, whose equality and hash depend only on
 * that list. A nested enum maps lowercase operator keywords to constants through a lookup table
 * built when the class loads. A nested spec class ties an attribute name, an operator and a list
 * of values to a penalty value and an empty flag.
 */
package org.brarimex.tm3.api;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class PenalizerAttributeConfiguration {

	private List<PenalizerAttributeSpec> _specs;

	/**
	 * The list is stored as given without copying, so later changes to the caller's list show up
	 * here. A null list is accepted.
	 */
	protected PenalizerAttributeConfiguration(List<PenalizerAttributeSpec> specs) {
		_specs = specs;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Two different concrete subclasses are never equal, even when their spec lists match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PenalizerAttributeConfiguration other = (PenalizerAttributeConfiguration) obj;
		if (_specs == null) {
			if (other._specs != null) {
				return false;
			}
		} else if (!_specs.equals(other._specs)) {
			return false;
		}
		return true;
	}

	public List<PenalizerAttributeSpec> getSpecs() {
		return _specs;
	}

	@Override
	public int hashCode() {
		// Uses 0 for a null list, which matches equals, since equals also compares only the spec
		// list.
		return _specs == null ? 0 : _specs.hashCode();
	}

	public void setSpecs(final List<PenalizerAttributeSpec> specs) {
		_specs = specs;
	}

	public enum PenalizerAttributeOperator {
		/**
		 * EQ and EQUAL are distinct constants, as are NEQ and NOTEQUAL, and each one parses only
		 * from its own keyword.
		 */
		EQ("eq"), NOTEQUAL("notequal"), EQUAL("equal"), NEQ("neq"), CONTAINS("contains"), NOTCONTAIN("notcontain"), STARTSWITH("startswith"), NOTSTARTWITH("notstartwith");

		private static final Map<String, PenalizerAttributeOperator> lookup = new HashMap<>();

		static {
			// The static block runs after every constant has been built, so the table holds all
			// eight keywords.
			for (final PenalizerAttributeOperator s : EnumSet.allOf(PenalizerAttributeOperator.class)) {
				lookup.put(s.operator(), s);
			}
		}

		/**
		 * The lookup is an exact, case-sensitive map lookup: "eq" returns EQ, while "EQ", " eq" or
		 * null all return null.
		 */
		public static PenalizerAttributeOperator toEnum(final String op) {
			return lookup.get(op);
		}

		private String _op;

		private PenalizerAttributeOperator(final String op) {
			_op = op;
		}

		public String operator() {
			return _op;
		}

		@Override
		public String toString() {
			return _op;
		}
	}

	public static class PenalizerAttributeSpec {

		private String name;
		private PenalizerAttributeConfiguration.PenalizerAttributeOperator operator;
		private List<String> values;
		private boolean _empty = false;

		/**
		 * Stays at 0.0 for the constructors that take no penalty argument.
		 */
		private double _penaltyValue = 0.0D;

		public PenalizerAttributeSpec(final String name, final PenalizerAttributeConfiguration.PenalizerAttributeOperator operator, final List<String> values) {
			// isBlank rejects a null name, an empty name and a name made only of whitespace.
			if (StringUtils.isBlank(name)) {
				throw new IllegalArgumentException("empty attribute name");
			}

			if (operator == null) {
				throw new IllegalArgumentException("empty attribute comparator");
			}

			this.name = name;
			this.operator = operator;
			// Values are not validated, so the list may be null or empty.
			this.values = values;
		}

		public PenalizerAttributeSpec(final String name, final PenalizerAttributeConfiguration.PenalizerAttributeOperator operator, final List<String> values, final double penalty) {
			this(name, operator, values);
			_penaltyValue = penalty;
		}

		public PenalizerAttributeSpec(final String name, final PenalizerAttributeConfiguration.PenalizerAttributeOperator operator, final String value, final double penalty) {
			// Wraps the single value in an immutable one-element list. For example, ("lang", EQ,
			// "de", 0.5) produces values ["de"] with a penalty of 0.5.
			this(name, operator, Collections.singletonList(value));
			_penaltyValue = penalty;
		}

		public PenalizerAttributeSpec(final String name, final PenalizerAttributeConfiguration.PenalizerAttributeOperator operator, final String value) {
			this(name, operator, Collections.singletonList(value));
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PenalizerAttributeSpec other = (PenalizerAttributeSpec) obj;
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
			// Enum constants are compared by identity. The penalty and the empty flag are not
			// compared, so two specs that differ only in penalty are equal.
			if (operator != other.operator) {
				return false;
			}
			if (values == null) {
				if (other.values != null) {
					return false;
				}
			} else if (!values.equals(other.values)) {
				return false;
			}
			return true;
		}

		public String getName() {
			return name;
		}

		public PenalizerAttributeConfiguration.PenalizerAttributeOperator getOperator() {
			return operator;
		}

		public double getPenaltyValue() {
			return _penaltyValue;
		}

		public List<String> getValues() {
			return values;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (name == null ? 0 : name.hashCode());
			result = prime * result + (operator == null ? 0 : operator.hashCode());
			result = prime * result + (values == null ? 0 : values.hashCode());
			return result;
		}

		public boolean isEmpty() {
			return _empty;
		}

		public void setEmpty(final boolean empty) {
			_empty = empty;
		}

		public void setPenaltyValue(final double penaltyValue) {
			_penaltyValue = penaltyValue;
		}
	}
}

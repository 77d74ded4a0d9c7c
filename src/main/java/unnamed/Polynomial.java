/*
 * Polynomial over a Galois field, with coefficients stored highest degree first and kept free of
 * leading zeros. The constructor does this normalising, so a first coefficient of 0 always means
 * the zero polynomial. Addition XORs coefficients of the same degree and builds a new, normalised
 * polynomial. toString writes each coefficient as a power of the field generator by looking it up
 * in the field's log table.
 */
package unnamed;

public final class Polynomial {
    public final int[] coefficients;
    public final GaloisField field;

    public Polynomial(GaloisField field, int[] coefficients) {
        int i = 0;
        // An empty coefficient array is rejected; GmsUtils.fail is called, and throw null stops
        // construction if it returns.
        if (coefficients.length == 0) {
            GmsUtils.fail();
            throw null;
        }
        this.field = field;
        int length = coefficients.length;
        // A single coefficient, or a non-zero leading one, needs no trimming, so the caller's
        // array is kept as it is, not copied.
        if (length <= 1 || coefficients[0] != 0) {
            this.coefficients = coefficients;
            return;
        }
        // Strip leading zero coefficients.
        while (i < length && coefficients[i] == 0) {
            i++;
        }
        // If every coefficient is zero, the result is the zero polynomial {0}; otherwise {0,0,3,5}
        // skips i=2 places and keeps {3,5}.
        if (i == length) {
            this.coefficients = new int[]{0};
            return;
        }
        int[] trimmed = new int[(length - i)];
        this.coefficients = trimmed;
        System.arraycopy(coefficients, i, trimmed, 0, trimmed.length);
    }

    public final Polynomial add(Polynomial polynomial) {
        GaloisField otherField = polynomial.field;
        GaloisField field = this.field;
        if (field.equals(otherField)) {
            int[] coefficients = this.coefficients;
            // Because of the constructor's normalising, a leading 0 means zero, so the other
            // operand is returned unchanged.
            if (coefficients[0] == 0) {
                return polynomial;
            }
            int[] otherCoefficients = polynomial.coefficients;
            if (otherCoefficients[0] == 0) {
                return this;
            }
            int[] larger = coefficients;
            int[] smaller = otherCoefficients;
            // The longer array becomes larger; when the lengths are equal, the argument's
            // coefficients take that role.
            if (larger.length <= smaller.length) {
                larger = otherCoefficients;
                smaller = coefficients;
            }
            int[] sum = new int[larger.length];
            int largerLength = larger.length;
            int smallerLength = smaller.length;
            // High-degree terms that only the longer polynomial has are copied unchanged. The rest
            // are aligned at the low end and XORed, so {1,2,3} plus {4,5} gives {1, 2^4, 3^5} =
            // {1,6,6}.
            System.arraycopy(larger, 0, sum, 0, largerLength - smallerLength);
            for (int i = largerLength - smallerLength; i < larger.length; i++) {
                sum[i] = smaller[i - (largerLength - smallerLength)] ^ larger[i];
            }
            // Going through the constructor strips leading zeros that appear when equal top terms
            // cancel under XOR.
            return new Polynomial(field, sum);
        }
        // Polynomials over different fields cannot be added; after fail is called, null is
        // returned.
        Logger2.fail("GenericGFPolys do not have same GenericGF field");
        return null;
    }

    /**
     * The zero polynomial {0} also reports degree 0.
     */
    public final int getDegree() {
        return this.coefficients.length - 1;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(getDegree() * 8);
        for (int degree = getDegree(); degree >= 0; degree--) {
            int[] coefficients = this.coefficients;
            // The coefficient of x^degree sits at index length-1-degree, because the array is
            // ordered from the highest degree down.
            int coefficient = coefficients[coefficients.length - 1 - degree];
            if (coefficient != 0) {
                if (coefficient < 0) {
                    sb.append(" - ");
                    coefficient = -coefficient;
                } else if (sb.length() > 0) {
                    sb.append(" + ");
                }
                // A coefficient of 1 is left out except on the constant term, so 1·x^2 prints as
                // x^2.
                if (degree == 0 || coefficient != 1) {
                    GaloisField field = this.field;
                    if (coefficient != 0) {
                        int[] logTable = field.logTable;
                        // The log table turns the field element into its generator exponent;
                        // exponent 0 prints 1, 1 prints a, and 3 prints a^3.
                        int exponent = logTable[coefficient];
                        if (exponent == 0) {
                            sb.append('1');
                        } else if (exponent == 1) {
                            sb.append('a');
                        } else {
                            sb.append("a^");
                            sb.append(exponent);
                        }
                    } else {
                        field.getClass();
                        GmsUtils.fail();
                        return null;
                    }
                }
                // The constant term has no variable part; degree 1 prints x, and higher degrees
                // print x^n.
                if (degree != 0) {
                    if (degree == 1) {
                        sb.append('x');
                    } else {
                        sb.append("x^");
                        sb.append(degree);
                    }
                }
            }
        }
        return sb.toString();
    }
}

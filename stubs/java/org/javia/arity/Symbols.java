/*
 * A small stand-in for Symbols of the Arity expression library (org.javia.arity), written for this
 * project (not the library's code). Only eval(String) is provided; the evaluation itself is done by
 * exp4j (net.objecthunter:exp4j), a served expression library.
 */
package org.javia.arity;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

/**
 * Evaluates an arithmetic expression: + - * / ^ and % (remainder), parentheses, unary minus,
 * implicit multiplication ("2pi", "2(3)"), sqrt, sin, cos, tan (radians), ln (natural), log (base
 * 10), the constants pi and e, and Infinity. The display symbols × ÷ − √ π are accepted too.
 */
public class Symbols {
    private static final Function LN = new Function("ln") {
        @Override
        public double apply(double... args) {
            return Math.log(args[0]);
        }
    };

    private static final Function LOG = new Function("log") {
        @Override
        public double apply(double... args) {
            return Math.log10(args[0]);
        }
    };

    /** IEEE division, so that 1/0 gives Infinity and 0/0 gives NaN instead of an exception. */
    private static final Operator DIVIDE = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
        @Override
        public double apply(double... args) {
            return args[0] / args[1];
        }
    };

    public double eval(String expression) throws SyntaxException {
        String text = expression
                .replace('\u00d7', '*')
                .replace('\u00f7', '/')
                .replace('\u2212', '-')
                .replace("\u221a", "sqrt")
                .replace("\u03c0", "pi")
                .replace("Infinity", "inf");
        try {
            return new ExpressionBuilder(text)
                    .functions(LN, LOG)
                    .operator(DIVIDE)
                    .variables("inf")
                    .build()
                    .setVariable("inf", Double.POSITIVE_INFINITY)
                    .evaluate();
        } catch (ArithmeticException e) {
            // Only the remainder by zero gets here.
            return Double.NaN;
        } catch (RuntimeException e) {
            throw new SyntaxException(e.getMessage(), e);
        }
    }
}

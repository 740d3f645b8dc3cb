/*
 * Compiles a Molang-style expression string into a tree of Expression lambdas by recursive
 * descent, with one method per precedence level from ternary down to primary values. parse
 * normalizes the text and builds a single-use parser; its pos cursor and depth counter are shared
 * by all the parse methods, and any characters left over are rejected. Every syntax or name error
 * is thrown while parsing, so the returned tree only does arithmetic when evaluated with an
 * animation time and a life time. Logical and comparison operators produce 1.0 or 0.0, and any
 * nonzero value counts as true.
 */
package de.lormeren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * Parses a small Molang subset and compiles it into a tree of lambdas.
 *
 * Supported: numbers, {@code q.anim_time}/{@code query.anim_time}, {@code q.life_time}/
 * {@code query.life_time}, {@code math.pi}, {@code this}, the {@code math.} functions
 * abs/sin/cos/asin/acos/atan/atan2/sqrt/exp/ln/pow/floor/ceil/round/trunc/min/max/mod/clamp/lerp/
 * hermite_blend, the four arithmetic operators, unary minus/plus/not, comparisons,
 * {@code &&}/{@code ||}/{@code ?:} and parentheses.
 *
 * Anything else throws an {@link IllegalArgumentException} at parse time.
 */
final class MolangParser {

    /** Compiled expression; the arguments feed {@code query.anim_time} and {@code query.life_time}. */
    @FunctionalInterface
    interface Expression {
        /**
         * The lambdas built here read only these two arguments and capture nothing that changes,
         * so one compiled tree can be evaluated repeatedly.
         */
        double evaluate(double animTime, double lifeTime);
    }

    /**
     * Each parseTernary and parseUnary call adds one level, so a pair of parentheses costs two
     * levels and at most 31 nested pairs fit; long unary chains such as ---1 also count, and
     * exceeding the limit fails instead of overflowing the stack.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Checked after trimming and removing the trailing semicolon, so surrounding whitespace does
     * not count.
     */
    private static final int MAX_LENGTH = 1_000;

    private final String input;
    /**
     * Cursor into input, advanced by skipWhitespace, accept and the number and name scanners.
     */
    private int pos;
    /**
     * Current recursion depth; each enterDepth is paired with a decrement in a finally block, so
     * it stays balanced even when an error unwinds.
     */
    private int depth;

    private MolangParser(String input) {
        this.input = input;
    }

    /**
     * Ignores both arguments; also used for blank input and for the this keyword.
     */
    static Expression constant(double value) {
        return (a, p) -> value;
    }

    /** Blank input yields 0; unsupported syntax throws. */
    static Expression parse(String text) {
        // Lowercasing makes names case-insensitive, so Math.Sin(90) parses like math.sin(90), and
        // error messages quote the lowercased text.
        String src = text.trim().toLowerCase(Locale.ROOT);
        // Only one trailing semicolon is removed: "1;;" keeps one and fails on the leftover ';'.
        if (src.endsWith(";")) {
            src = src.substring(0, src.length() - 1).trim();
        }
        if (src.isEmpty()) {
            return constant(0.0D);
        }
        if (src.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("Molang value longer than " + MAX_LENGTH + " characters");
        }
        MolangParser parser = new MolangParser(src);
        Expression result = parser.parseTernary();
        parser.skipWhitespace();
        // Parsing can stop early, for example at the second < of 1<2<3, so leftover text is
        // reported as an error instead of being silently ignored.
        if (parser.pos < src.length()) {
            throw parser.error("unexpected '" + src.charAt(parser.pos) + "'");
        }
        return result;
    }

    /**
     * Lowest precedence. Both branches recurse into parseTernary, so a ? b : c ? d : e groups as a
     * ? b : (c ? d : e), and only the chosen branch is evaluated.
     */
    private Expression parseTernary() {
        enterDepth();
        try {
            Expression condition = parseOr();
            if (!accept("?")) {
                return condition;
            }
            Expression whenTrue = parseTernary();
            expect(":");
            Expression whenFalse = parseTernary();
            return (a, p) -> condition.evaluate(a, p) != 0.0D ? whenTrue.evaluate(a, p) : whenFalse.evaluate(a, p);
        } finally {
            depth--;
        }
    }

    /**
     * Called on entry to the two recursive levels; the matching decrement lives in the callers'
     * finally blocks, not here.
     */
    private void enterDepth() {
        if (++depth > MAX_DEPTH) {
            throw error("nested too deeply");
        }
    }

    /**
     * Left-associative chain of || over parseAnd. Java's || skips the right side when the left is
     * nonzero, and the result is normalized, so 2 || 0 gives 1.
     */
    private Expression parseOr() {
        Expression expression = parseAnd();
        while (accept("||")) {
            Expression left = expression;
            Expression right = parseAnd();
            expression = (a, p) -> left.evaluate(a, p) != 0.0D || right.evaluate(a, p) != 0.0D ? 1.0D : 0.0D;
        }
        return expression;
    }

    /**
     * Same shape as parseOr one level tighter, so a || b && c means a || (b && c); the right side
     * is skipped when the left is 0.
     */
    private Expression parseAnd() {
        Expression expression = parseComparison();
        while (accept("&&")) {
            Expression left = expression;
            Expression right = parseComparison();
            expression = (a, p) -> left.evaluate(a, p) != 0.0D && right.evaluate(a, p) != 0.0D ? 1.0D : 0.0D;
        }
        return expression;
    }

    /**
     * Allows at most one comparison per level: after one operator the method returns, so chained
     * comparisons are rejected by parse. Two-character operators are tried before < and >;
     * otherwise <= would match < and leave = as an unexpected character.
     */
    private Expression parseComparison() {
        Expression left = parseAdditive();
        for (String op : new String[] {"<=", ">=", "==", "!=", "<", ">"}) {
            if (accept(op)) {
                Expression right = parseAdditive();
                return switch (op) {
                    case "<=" -> (a, p) -> left.evaluate(a, p) <= right.evaluate(a, p) ? 1.0D : 0.0D;
                    case ">=" -> (a, p) -> left.evaluate(a, p) >= right.evaluate(a, p) ? 1.0D : 0.0D;
                    case "==" -> (a, p) -> left.evaluate(a, p) == right.evaluate(a, p) ? 1.0D : 0.0D;
                    case "!=" -> (a, p) -> left.evaluate(a, p) != right.evaluate(a, p) ? 1.0D : 0.0D;
                    case "<" -> (a, p) -> left.evaluate(a, p) < right.evaluate(a, p) ? 1.0D : 0.0D;
                    default -> (a, p) -> left.evaluate(a, p) > right.evaluate(a, p) ? 1.0D : 0.0D;
                };
            }
        }
        return left;
    }

    /**
     * Loops instead of recursing, so 5-2-1 builds (5-2)-1 = 2; left is copied each round because
     * the lambda needs an effectively final capture of the tree built so far.
     */
    private Expression parseAdditive() {
        Expression expression = parseMultiplicative();
        while (true) {
            Expression left = expression;
            if (accept("+")) {
                Expression right = parseMultiplicative();
                expression = (a, p) -> left.evaluate(a, p) + right.evaluate(a, p);
            } else if (accept("-")) {
                Expression right = parseMultiplicative();
                expression = (a, p) -> left.evaluate(a, p) - right.evaluate(a, p);
            } else {
                return expression;
            }
        }
    }

    /**
     * Same left-associative loop as parseAdditive. Division follows IEEE doubles, so 1/0 evaluates
     * to Infinity and 0/0 to NaN rather than throwing.
     */
    private Expression parseMultiplicative() {
        Expression expression = parseUnary();
        while (true) {
            Expression left = expression;
            if (accept("*")) {
                Expression right = parseUnary();
                expression = (a, p) -> left.evaluate(a, p) * right.evaluate(a, p);
            } else if (accept("/")) {
                Expression right = parseUnary();
                expression = (a, p) -> left.evaluate(a, p) / right.evaluate(a, p);
            } else {
                return expression;
            }
        }
    }

    /**
     * Prefix operators bind tighter than * and /, so -2*3 is (-2)*3, and 1--2 parses as 1-(-2) =
     * 3. Unary plus returns the operand tree unchanged, and ! yields 1.0 only for exactly 0.0.
     */
    private Expression parseUnary() {
        enterDepth();
        try {
            if (accept("-")) {
                Expression operand = parseUnary();
                return (a, p) -> -operand.evaluate(a, p);
            }
            if (accept("+")) {
                return parseUnary();
            }
            if (accept("!")) {
                Expression operand = parseUnary();
                return (a, p) -> operand.evaluate(a, p) == 0.0D ? 1.0D : 0.0D;
            }
            return parsePrimary();
        } finally {
            depth--;
        }
    }

    private Expression parsePrimary() {
        skipWhitespace();
        // Parentheses restart at the ternary level, so precedence starts over inside them.
        if (accept("(")) {
            Expression inner = parseTernary();
            expect(")");
            return inner;
        }
        // Reached when the text ends where a value is needed, as in 1+.
        if (pos >= input.length()) {
            throw error("value missing");
        }
        char current = input.charAt(pos);
        // Digits and dots are scanned greedily with no sign or exponent. So 1.2.3 and a lone . end
        // in bad number, while 1e5 stops after 1 and parse then rejects the e.
        if (Character.isDigit(current) || current == '.') {
            int start = pos;
            while (pos < input.length() && (Character.isDigit(input.charAt(pos)) || input.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return constant(Double.parseDouble(input.substring(start, pos)));
            } catch (NumberFormatException exception) {
                throw error("bad number " + input.substring(start, pos));
            }
        }
        // Dots are part of identifiers, so math.sin or q.anim_time is read as one name before the
        // parser decides between a call and a variable.
        if (Character.isLetter(current) || current == '_') {
            int start = pos;
            while (pos < input.length()
                && (Character.isLetterOrDigit(input.charAt(pos))
                || input.charAt(pos) == '_'
                || input.charAt(pos) == '.')) {
                pos++;
            }
            String name = input.substring(start, pos);
            // accept skips whitespace, so a space between a name and ( still makes a call.
            // Arguments are full ternary expressions separated by commas, and name() passes an
            // empty list.
            if (accept("(")) {
                List<Expression> arguments = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        arguments.add(parseTernary());
                    } while (accept(","));
                    expect(")");
                }
                // Arguments are parsed before the name is checked, so an error inside an argument
                // is reported ahead of an unknown function.
                return callFunction(name, arguments);
            }
            return switch (name) {
                case "q.anim_time", "query.anim_time" -> (a, p) -> a;
                case "q.life_time", "query.life_time" -> (a, p) -> p;
                case "math.pi" -> constant(Math.PI);
                // this always evaluates to 0 here.
                case "this" -> constant(0.0D);
                default -> throw error("unsupported variable " + name);
            };
        }
        throw error("unexpected '" + current + "'");
    }

    private Expression callFunction(String name, List<Expression> arguments) {
        // The dispatch key joins the name and the argument count, for example math.pow/2, so a
        // known function given the wrong count fails like an unknown one.
        return switch (name + "/" + arguments.size()) {
            case "math.abs/1" -> unaryFunction(arguments, Math::abs);
            // Trigonometric functions take degrees and the inverse ones return degrees:
            // math.sin(90) is 1 and math.atan2(1, 1) is 45.
            case "math.sin/1" -> unaryFunction(arguments, value -> Math.sin(Math.toRadians(value)));
            case "math.cos/1" -> unaryFunction(arguments, value -> Math.cos(Math.toRadians(value)));
            case "math.asin/1" -> unaryFunction(arguments, value -> Math.toDegrees(Math.asin(value)));
            case "math.acos/1" -> unaryFunction(arguments, value -> Math.toDegrees(Math.acos(value)));
            case "math.atan/1" -> unaryFunction(arguments, value -> Math.toDegrees(Math.atan(value)));
            case "math.atan2/2" -> binaryFunction(arguments, (y, x) -> Math.toDegrees(Math.atan2(y, x)));
            case "math.sqrt/1" -> unaryFunction(arguments, Math::sqrt);
            case "math.exp/1" -> unaryFunction(arguments, Math::exp);
            case "math.ln/1" -> unaryFunction(arguments, Math::log);
            case "math.pow/2" -> binaryFunction(arguments, Math::pow);
            case "math.floor/1" -> unaryFunction(arguments, Math::floor);
            case "math.ceil/1" -> unaryFunction(arguments, Math::ceil);
            // Rounds halves upward, not away from zero: round(2.5) is 3 but round(-2.5) is
            // floor(-2.0) = -2.
            case "math.round/1" -> unaryFunction(arguments, value -> Math.floor(value + 0.5D));
            // Truncates toward zero: trunc(-1.7) is -1 and trunc(1.7) is 1.
            case "math.trunc/1" -> unaryFunction(arguments, value -> value < 0.0D ? Math.ceil(value) : Math.floor(value));
            case "math.min/2" -> binaryFunction(arguments, Math::min);
            case "math.max/2" -> binaryFunction(arguments, Math::max);
            // Java's remainder keeps the sign of the left operand, so math.mod(-7, 3) is -1, not
            // 2.
            case "math.mod/2" -> binaryFunction(arguments, (left, right) -> left % right);
            // Smoothstep curve 3t^2 - 2t^3: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
            case "math.hermite_blend/1" -> unaryFunction(arguments, value -> 3.0D * value * value - 2.0D * value * value * value);
            case "math.clamp/3" -> {
                Expression value = arguments.get(0);
                Expression min = arguments.get(1);
                Expression max = arguments.get(2);
                // Raises the value to min first, then caps it at max, so if min exceeds max the
                // result is max: clamp(5, 8, 2) is 2.
                yield (a, p) -> Math.min(Math.max(value.evaluate(a, p), min.evaluate(a, p)), max.evaluate(a, p));
            }
            case "math.lerp/3" -> {
                Expression from = arguments.get(0);
                Expression to = arguments.get(1);
                Expression t = arguments.get(2);
                yield (a, p) -> {
                    double start = from.evaluate(a, p);
                    // Unclamped, so t outside 0..1 extrapolates; lerp(0, 10, 0.25) is 2.5.
                    return start + (to.evaluate(a, p) - start) * t.evaluate(a, p);
                };
            }
            default -> throw error("unsupported function " + name + " with " + arguments.size() + " arguments");
        };
    }

    /**
     * The dispatch key already fixes the argument count, so the get calls here match the list
     * size.
     */
    private static Expression unaryFunction(List<Expression> arguments, DoubleUnaryOperator function) {
        Expression operand = arguments.get(0);
        return (a, p) -> function.applyAsDouble(operand.evaluate(a, p));
    }

    private static Expression binaryFunction(List<Expression> arguments, DoubleBinaryOperator function) {
        Expression first = arguments.get(0);
        Expression second = arguments.get(1);
        // The first argument is evaluated before the second on every call.
        return (a, p) -> function.applyAsDouble(first.evaluate(a, p), second.evaluate(a, p));
    }

    private void skipWhitespace() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Matches the literal token after skipping whitespace and consumes it only on success. There
     * is no word-boundary check, which is why the order of multi-character tokens matters in
     * parseComparison.
     */
    private boolean accept(String token) {
        skipWhitespace();
        if (input.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error("'" + token + "' expected");
        }
    }

    /**
     * Returns rather than throws, so callers can write throw error(...) inside switch arms and
     * expressions; the message quotes the normalized input.
     */
    private IllegalArgumentException error(String reason) {
        return new IllegalArgumentException(reason + " in Molang \"" + input + "\"");
    }
}

/*
 * Parses an infix expression string into a tree of Expression nodes, using operator precedence
 * over two stacks, and evaluates the tree against a record to a string. Tokenizer yields
 * operators, numbers and quoted strings. Numbers and strings become leaf nodes. Operator codes
 * wait on a stack until a lower-precedence operator, a closing parenthesis or the end of input
 * applies them to the operand stack. The root records the operator applied last at the end, so
 * evaluate can print comparison and logical results as true or false instead of a number.
 */
package ZenveRa;

import java.util.Stack;

abstract public class Expression
{
	// EXPRESSION ERRORS
	public static final String ERROR_TOKEN = "#Error!";

	// EXPRESSION TOKENS AND THEIR PRECEDENCES.
	public static final int PAREN_OPEN = 1;
	public static final int PAREN_CLOSE = 2;

	/**
	 * Each priority constant is a multiple of ten, and its operators take the next few values, so
	 * code / 10 * 10 gives the group; a lower group binds tighter. The parentheses use codes below
	 * PRIORITY_LOW.
	 */
	public static final int PRIORITY_LOW = 10;
	public static final int UNARY_MINUS = 11;
	public static final int UNARY_NOT = 12;
	public static final int UNARY_BITWISE_NOT = 13;

	public static final int PRIORITY_POWER = 20;
	public static final int POWER = 21;

	public static final int PRIORITY_MULTIPLICATIVE = 30;
	public static final int MULTIPLY = 31;
	public static final int DIVIDE = 32;
	public static final int MODULO = 33;
	public static final int INT_DIVIDE = 34;

	public static final int PRIORITY_ADDITIVE = 40;
	public static final int ADD = 41;
	public static final int SUBTRACT = 42;
	
	public static final int PRIORITY_RELATIONAL = 50;
	public static final int LESS_THAN = 51;
	public static final int LESS_EQUAL = 52;
	public static final int GREATER_EQUAL = 53;
	public static final int GREATER_THAN = 54;

	public static final int PRIORITY_EQUALITY = 60;
	public static final int EQUAL = 61;
	public static final int NOT_EQUAL = 62;
	public static final int MATCHES = 63;
	public static final int LIKE = 64;

	public static final int PRIORITY_BIT_AND = 70;
	public static final int BIT_AND = 71;

	public static final int PRIORITY_BIT_XOR = 80;
	public static final int BIT_XOR = 81;

	public static final int PRIORITY_BIT_OR = 90;
	public static final int BIT_OR = 91;

	public static final int PRIORITY_LOGICAL_AND = 100;
	public static final int LOGICAL_AND = 101;

	public static final int PRIORITY_LOGICAL_OR = 110;
	public static final int LOGICAL_OR = 111;

	public static final int PRIORITY_OPERAND = 120;

	// EXPRESSION PROPERTIES.
	public static final int NO_OPERATOR = 100000;
	/**
	 * parse sets this only on the root node. It stays -1 when no operator is applied in the final
	 * drain.
	 */
	int lastOperator = -1;

	// EXPRESSION OPTIONS.
	protected int flags = 0;

	// PUBLIC CONSTS.
	public static final int FLAG_NONE = 0;
	/**
	 * When set, a non-numeric result is returned as text instead of being converted to a number.
	 */
	public static final int FLAG_RAW_OUTPUT = 1;

	public static final Expression parse(final String value) throws ParseException { return parse(value, FLAG_NONE); }

	public static final Expression parse(final String line, final int flags) throws ParseException
	{
		// Null or empty input gives null, not an exception.
		if (StringUtils.isNullOrEmpty(line)) return null;
		int finalOperator = -1;
		int lastTokenType = -1;
		int lastPriority = NO_OPERATOR;

		final Stack<Expression> operandsStack = new Stack<Expression>();
		final Stack<Integer> operatorsStack = new Stack<Integer>();
		// The sentinel sits below everything else and is larger than every code, so each popping
		// loop stops at it.
		operatorsStack.push(NO_OPERATOR);

		final Tokenizer tokenizer = new Tokenizer(line, flags);
		String token = "";

		try
		{
			while (!StringUtils.isNullOrEmpty(token = tokenizer.nextToken()))
			{
				switch (tokenizer.getTokenType())
				{
				case 1: // Operator.
					// The previous token type and operator let a '-' be read as unary or binary.
					lastPriority = parseOperator(token, lastTokenType, lastPriority);
					if (lastPriority > PRIORITY_LOW)	// Operator.
					{
						// Left operations.
						int groupPriority = (lastPriority / 10 + 1) * 10;
						if (lastPriority < PRIORITY_MULTIPLICATIVE) groupPriority = PRIORITY_LOW; // unary and 'power' calculations are right associated.
						int leftPriority;
						while ((leftPriority = popInt(operatorsStack)) < groupPriority)
						{
							// An open parenthesis stops the loop without being applied.
							if (leftPriority > PRIORITY_LOW) applyOperator(operandsStack, leftPriority, flags);
							else break;
						}
						// The code that ended the loop was already popped, so it is pushed back
						// beneath the new operator.
						operatorsStack.push(leftPriority);
						operatorsStack.push(lastPriority);
					}
					else if (lastPriority == PAREN_OPEN) // Open paren.
					{
						operatorsStack.push(lastPriority);
					}
					else if (lastPriority == PAREN_CLOSE) // Close paren.
					{
						// Applies operators back to the matching open parenthesis and then drops
						// it, so the group becomes a single operand.
						int leftPriority;
						while ((leftPriority = popInt(operatorsStack)) > PRIORITY_LOW)
							applyOperator(operandsStack, leftPriority, flags);
					}
					break;
				case 2: // Number.
					operandsStack.push(new NumberNode(tokenizer.getPosition(), token, flags));
					break;
				case 3: // Quoted string.
					operandsStack.push(new StringNode(tokenizer.getPosition(), token, flags));
					break;
				default:
					throw new ParseException(tokenizer.getPosition(), "Unknown token: " + token + ".");
				}
				// Kept so the next '-' can tell whether it follows a number.
				lastTokenType = tokenizer.getTokenType();
			}
			int leftPriority;
			// For "3**3*2": when * arrives it applies the stacked **, giving the subtree 27; this
			// drain then applies *, giving 54.
			while ((leftPriority = popInt(operatorsStack)) < NO_OPERATOR)
			{
				// Only operators applied in this drain are recorded, so an operator applied
				// earlier, for example inside parentheses, leaves this at -1.
				finalOperator = leftPriority;
				applyOperator(operandsStack, leftPriority, flags);
			}
		}
		catch (final ParseException pe)
		{
			// Position -1 means the position is unknown, so the tokenizer's current position is
			// filled in.
			if (pe.getPosition() == -1) pe.setPosition(tokenizer.getPosition());
			throw pe;
		}
		catch (final Exception e)
		{
			throw new ParseException(tokenizer.getPosition(), StringUtils.toMessage(e));
		}

		// Input such as "1 2" leaves two operands and is rejected.
		if (operandsStack.size() != 1) throw new ParseException(-1, "Invalid expression");
		final Expression lastExpression = operandsStack.pop();
		lastExpression.lastOperator = finalOperator;
		return lastExpression;
	}
	                

	public String evaluate(String[] record) throws ParseException
	{
		final Object result = evaluateValue(record);
		if (result.equals(ERROR_TOKEN)) throw new ParseException(getIndex(), "Unable to evaluate the expr. index: " + getIndex() + ".");
		// In raw mode a string result such as "a 1 2 3" is returned as it is.
		if (isRawOutput() && !isNumber(result)) return result.toString();
		double ret = toDouble(result);

		// When the root is a comparison, logical operator, NOT, =~ or =#, any positive number
		// prints "true" and anything else prints "false". "1>=2 || 3!=4 && 5<=5" has || at the
		// root and prints "true".
		if (isNumber(result) && (lastOperator == LESS_THAN || lastOperator == LESS_EQUAL || lastOperator == GREATER_EQUAL || lastOperator == GREATER_THAN || lastOperator == EQUAL || lastOperator == NOT_EQUAL || lastOperator == LOGICAL_AND || lastOperator == LOGICAL_OR || lastOperator == UNARY_NOT || lastOperator == MATCHES || lastOperator == LIKE))
		{
			return (ret > 0) ? "true" : "false";
		}
		return TextUtil.formatNumber(ret);
	}

	public abstract int getIndex();
	protected abstract Object evaluateValue(String[] record) throws ParseException;

	protected boolean isRawOutput() { return (flags & FLAG_RAW_OUTPUT) == FLAG_RAW_OUTPUT; }

	protected Expression(final int flags) { this.flags = flags; }

	private static int popInt(final Stack stack) { return ((Integer)stack.pop()).intValue(); }

	/**
	 * In "-1--1" the first '-' starts the input and is unary, the second follows a number and is
	 * SUBTRACT, and the third follows an operator and is unary.
	 */
	private static int parseOperator(final String op, int lastTokenType, int lastPriority) throws ParseException
	{
		if (op.equals("(")) return PAREN_OPEN;
		if (op.equals(")")) return PAREN_CLOSE;

		if (op.equals("-"))
		{
			// '-' after a number or a closing parenthesis is a subtraction.
			if (lastTokenType != 2 && lastPriority != PAREN_CLOSE) return UNARY_MINUS;
			else return SUBTRACT;
		}

		if (op.equals("!")) return UNARY_NOT;
		if (op.equals("~")) return UNARY_BITWISE_NOT;
		if (op.equals("**")) return POWER;

		if (op.equals("*")) return MULTIPLY;
		if (op.equals("/")) return DIVIDE;
		if (op.equals("%")) return MODULO;
		if (op.equals("\\")) return INT_DIVIDE;

		if (op.equals("+")) return ADD;

		if (op.equals("<")) return LESS_THAN;
		if (op.equals("<=")) return LESS_EQUAL;
		if (op.equals(">=")) return GREATER_EQUAL;
		if (op.equals(">")) return GREATER_THAN;

		if (op.equals("==")) return EQUAL;
		if (op.equals("!=")) return NOT_EQUAL;
		if (op.equals("=~")) return MATCHES;
		if (op.equals("=#")) return LIKE;

		if (op.equals("&")) return BIT_AND;
		if (op.equals("^")) return BIT_XOR;
		if (op.equals("|")) return BIT_OR;

		if (op.equals("&&")) return LOGICAL_AND;
		if (op.equals("||")) return LOGICAL_OR;
		
		throw new ParseException(-1, "Cannot parse operator: " + op + ".");
	}

	private static String operatorSymbol(final int op) throws ParseException
	{
		switch (op)
		{
		case PAREN_OPEN: return "(";
		case PAREN_CLOSE: return ")";

		case UNARY_MINUS: return "-";
		case UNARY_NOT: return "!";
		case UNARY_BITWISE_NOT: return "~";
		case POWER: return "**";

		case MULTIPLY: return "*";
		case DIVIDE: return "/";
		case MODULO: return "%";
		case INT_DIVIDE: return "\\";

		case ADD: return "+";
		case SUBTRACT: return "-";

		case LESS_THAN: return "<";
		case LESS_EQUAL: return "<=";
		case GREATER_EQUAL: return ">=";
		case GREATER_THAN: return ">";

		case EQUAL: return "==";
		case NOT_EQUAL: return "!=";
		case MATCHES: return "=~";
		case LIKE: return "=#";

		case BIT_AND: return "&";
		case BIT_OR: return "|";
		case BIT_XOR: return "^";

		case LOGICAL_AND: return "&&";
		case LOGICAL_OR: return "||";

		default:
		{
			throw new ParseException(-1, "Unknown operator index.");
		}
		}
	}

	private static void applyOperator(final Stack operandsStack, final int op, final int flags) throws ParseException
	{
		if (operandsStack.size() < 1)
		{
			throw new ParseException(-1, "Missing operands for " + operatorSymbol(op) + ".");
		}
		// The operand on top was pushed last, so a is the right operand and b the left; BinaryNode
		// receives the right operand before the left.
		final Expression a = (Expression)operandsStack.pop();
		if (op == UNARY_MINUS || op == UNARY_NOT || op == UNARY_BITWISE_NOT)
		{
			operandsStack.push(new UnaryNode(op, a, flags));
		}
		else
		{
			if (operandsStack.size() < 1)
			{
				throw new ParseException(-1, "Missing operands for " + operatorSymbol(op) + ".");
			}
			final Expression b = (Expression)operandsStack.pop();
			operandsStack.push(new BinaryNode(op, a, b, flags));
		}
	}
	
	/**
	 * Only Double and Integer count as numbers, so any other result is treated as text.
	 */
	protected static boolean isNumber(final Object o)
	{
		return (
			o instanceof Double ||
			o instanceof Integer
			);
	}
	
	protected static double toDouble(final Object o)
	{
		if (o instanceof Double) return (Double) o;
		else if (o instanceof Integer) return ((Integer) o).doubleValue();
		return Double.NaN;
	}

	// HELPERS.
	public static void runSelfTests(final String[] argv)
	{
		// Each case parses and evaluates one literal expression and prints Passed or Failed; none
		// refers to a record.
		check("12+34+56+78+90", "270");
		check("-15*2+3*(1+2)", "-21");
		check("1+((2-3)*4/5%(6+7)-8)*9", "-78.2");
		check("-1--1", "0");
		check("1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001");
		check("~1|2&3^4", "-2");
		check("true || true && false", "true");
		check("1>=2 || 3!=4 && 5<=5", "true");
		check("1+2-3* 4/5 >=6<=7", "true");
		check("1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true");
		check("!!!!true+~~~~~2", "-2");
		check("3**3*2", "54");
		check("\"a 1 2 3 \\\" 4 5 6\" + 123 + 'b'", "a 1 2 3 \" 4 5 6123b", FLAG_RAW_OUTPUT);
		check("\"a\"=='b'", "false", FLAG_RAW_OUTPUT);
		check("\"a\"!='b'", "true", FLAG_RAW_OUTPUT);
		check("\"a b c\">'b'", "false", FLAG_RAW_OUTPUT);
		check("\"a b c\">='b'", "false", FLAG_RAW_OUTPUT);
		check("\"a b c\"<'b'", "true", FLAG_RAW_OUTPUT);
		check("\"a b c\"<='b'", "true", FLAG_RAW_OUTPUT);
		check("\"a 1 2 3 \\\" 4 5 6\"=='a 1 2 3 \" 4 5 6'", "true", FLAG_RAW_OUTPUT);
		check("\"a 1 2 3 \\\" 4 5 6\"!='a 1 2 3 \" 4 5 6'", "false", FLAG_RAW_OUTPUT);
		check("\"a b c\"<='b' && \"a\"!='b'", "true", FLAG_RAW_OUTPUT);
		check("\"a\"=='b' || \"a b c\"<='b' && \"a\"!='b'", "true", FLAG_RAW_OUTPUT);
		check("'a 1\\[2\\]3\\\\4 a' == ('a ' + '1\\[2\\]3\\\\4' + ' a')", "true", FLAG_RAW_OUTPUT);
		check("'Salesforce Data Provider' =~ '*Salesforce*'", "true", FLAG_RAW_OUTPUT);
		check("'Salesforce Data Provider' =~ '*Sales?orce*'", "true", FLAG_RAW_OUTPUT);
		check("'Salesforce Data Provider' =~ '*Sales?orce?'", "false", FLAG_RAW_OUTPUT);
		check("'Salesforce Data Provider' =# '.?Salesforce.?'", "true", FLAG_RAW_OUTPUT);
		check("'Salesforce Data Provider' =# '.+Salesforce.?'", "false", FLAG_RAW_OUTPUT);
	}

	private static void check(final String expr, final String result)
	{
		check(expr, result, FLAG_NONE);
	}

	private static void check(final String expr, final String result, final int flags)
	{
		try
		{
			Expression e = parse(expr, flags);
			// A null record works only because the test expressions contain literals alone.
			String tmp = e.evaluate(null);
			if (tmp.equals(result))
			{
				System.out.println("Passed...");
			}
			else
			{
				System.out.println("Failed:[calc:" + expr + ", expected:" + result + ", result:" + tmp + "]...");
			}
		}
		catch (ParseException e)
		{
			System.out.println("Failed:" + StringUtils.toMessage(e));
		}
	}
}

/*
 * Parses a SELECT list that is either an ordinary select or one leading CASE WHEN ... END column,
 * and sets two flags. On the ordinary path, the inherited parse runs and the column list is then
 * checked. On the CASE path, a single CaseValue column with an alias is built, and an optional
 * FROM with a WHERE is accepted before the statement must end.
 */
package ZenveRa;

import java.util.Vector;

class CaseExpression extends SelectQuery2 
{
	public boolean isAggregate = false;
	public boolean isSimple = false;

	public CaseExpression(SqlTokenizer tokenizer) throws Exception
	{
		Token token = tokenizer.peek();
		// A quoted "case" token is an ordinary name, so it takes the plain select path.
		if (!token.equals("case") || token.quoted)
		{
			parse(tokenizer, false);
			isAggregate = selectsOnlyFunctions(tokenizer);
			
			// With no table and no function columns, isSimple is true. With a table, both flags
			// are false.
			isSimple = !isAggregate && !(tableName != null && tableName.length() > 0);
		}
		else
		{
			tokenizer.next();
			parseCase(tokenizer);
			// FROM and WHERE may follow the alias; anything else must end the statement
			if (tokenizer.next().equals("FROM"))
			{
				parseFrom(tokenizer);
				parseWhere(tokenizer, false, false);
			}
			expectEnd(tokenizer);
			
			// The CASE form is always marked aggregate, even when a FROM clause follows.
			isAggregate = true;
		}
	}
	
	// True when there is no table and every selected column is a function.
	private boolean selectsOnlyFunctions(SqlTokenizer tokenizer) throws Exception
	{
		int count = 0;
		// When a table is named this returns false at once. With no table, zero function columns
		// give false, all function columns give true, and a mix such as two columns with one
		// FormulaColumn throws.
		if (!(tableName != null && tableName.length() > 0))
		{
			for (ColumnDef columndef : columns)
			{
				if (columndef instanceof FormulaColumn) count ++;
			}
			
			if (count > 0)
			{
				if (count == columns.size()) return true;
				else throw tokenizer.error("Expected functions in SELECT clause.");
			}
		}
		
		return false;
	}
		
	private void parseCase(SqlTokenizer tokenizer) throws Exception
	{
		// The alias is filled in only after END is read.
		CaseValue caseValue = new CaseValue("");
		
		Token token = tokenizer.peek();
		if (token.equals("when"))
		{
			tokenizer.next();
			
			caseValue.conditions = new Vector<CriteriaNode>();
			caseValue.results = new Vector<ColumnDef>();
			
			while (!tokenizer.atEnd())
			{
				CriteriaNode node = parseCriteria(tokenizer);
				
				tokenizer.expect("then");
				
				tokenizer.next();
				
				// The one-element array carries the parsed column back out of
				// parseColumnExpression.
				ColumnDef[] resultColumn = new ColumnDef[1];
				parseColumnExpression(tokenizer, true, null, resultColumn);
				
				caseValue.conditions.add(node);
				caseValue.results.add(resultColumn[0]);
				
				if (tokenizer.peek().equals("else"))
				{
					tokenizer.next();
					tokenizer.next();
					
					ColumnDef[] elseColumn = new ColumnDef[1];
					parseColumnExpression(tokenizer, true, null, elseColumn);
					
					caseValue.elseResult = elseColumn[0];
				}
				
				// The loop ends on END. Any other token consumed here is followed by parsing
				// another condition.
				if (tokenizer.next().equals("end")) break;
			}
			
			token = tokenizer.next();
			// AS is optional, so "END AS label" and "END label" both give the alias label.
			if (token.equals("as")) token = tokenizer.next();
			
			caseValue.alias = token.text;
			
			columns.add(caseValue);
		}
		else throw tokenizer.error("Expected 'WHEN' clause.");
	}
}

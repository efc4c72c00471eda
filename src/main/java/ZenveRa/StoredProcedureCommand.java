/*
 * Parses a stored-procedure call, a procedure name followed by optional comma-separated
 * parameters, into the inherited tableName and columns. It then renders that call as an EXEC
 * statement for a given dialect. The tokenizing constructor must parse the name before the
 * parameters, since both read from the same tokenizer position. Each parameter becomes a ColumnDef
 * that holds the parameter name and a value token. Positional names and "?" markers draw on the
 * inherited parameterIndex counter.
 */
package ZenveRa;

public class StoredProcedureCommand extends SelectQuery
{
    public StoredProcedureCommand()
    {
    }

    public StoredProcedureCommand(SqlTokenizer tokenizer) throws Exception
    {
        this.parseProcedureName(tokenizer);
        this.parseParameters(tokenizer);
    }

    private void parseProcedureName(SqlTokenizer tokenizer) throws Exception
    {
        Token token = tokenizer.next();

        if(token.isEnd())
        {
            throw tokenizer.error(Messages.format("Expected stored procedure name but statement ended prematurely."));
        }

        // The name is stored in the same fields a select uses for its table, and toSql quotes it
        // from there.
        this.tableToken = token;

        this.tableName = token.text;
    }

    private void parseParameters(SqlTokenizer tokenizer) throws Exception
    {
        if(tokenizer.atEnd())
        {
            return;
        }

        {
            // An end token right after the name is consumed, so the call has no parameters.
            Token token = tokenizer.peek();

            if(token.isEnd())
            {
                tokenizer.next();
                return;
            }
        }

        while (true)
        {
            Token parameterNameToken = tokenizer.next();
            Token parameterValueToken = parameterNameToken;

            if(parameterNameToken.isEnd())
            {
                throw tokenizer.error(Messages.format("Expected parameter=value expression but statement ended prematurely."));
            }

            Token token = tokenizer.peek();

            if(token.isEnd() || token.equals(",")) // the end of this statement, not only of the text
            {
                // A bare identifier passes itself by name: x becomes x = @x, or keeps its own text
                // when quoted. Any other bare token, such as a literal 5, keeps its value and is
                // given the positional name "@" + parameterIndex.
                if(parameterNameToken.type == TokenType.Identifier)
                {
                    parameterValueToken = new Token(parameterNameToken.quoted ? parameterNameToken.text : ("@" + parameterNameToken.text), TokenType.Identifier);
                }
                else
                {
                    parameterNameToken = new Token("@" + this.parameterIndex++, TokenType.Identifier);
                }
            }
            else
            {
                token = tokenizer.next();
                parameterValueToken = tokenizer.next();

                if(token.isEnd() || parameterValueToken.isEnd())
                {
                    throw tokenizer.error(Messages.format("Expected parameter=value expression but statement ended prematurely."));
                }

                if(!token.equals("="))
                {
                    throw tokenizer.error(Messages.format("Expected '=' but found '{0}'.", new Object[]{token.text}));
                }

                // A "?" value becomes "@" + parameterIndex. For example, if parameterIndex is 1,
                // "a = ?, 5" yields a = @1 and then @2 = 5.
                if(parameterValueToken.equals(Token.PARAMETER_MARKER))
                {
                    parameterValueToken = new Token("@" + this.parameterIndex++, TokenType.Identifier);
                }
            }

            this.columns.add(new ColumnDef(parameterNameToken.text, "", parameterValueToken));

            Token nextToken = tokenizer.peek();

            if(nextToken.isEnd())
            {
                return;
            }

            // After each parameter only the end of the statement or a comma may follow; the comma
            // is consumed before the loop reads the next name.
            if(!nextToken.equals(","))
            {
                throw tokenizer.error(Messages.format("Expected ',', found '{0}'", new Object[]{nextToken.text}));
            }
            else
            {
                tokenizer.next();
            }
        }
    }

    @Override
    public String toSql(SqlDialect dialect)
    {
        StringBuilder builder = new StringBuilder();
        // The procedure name and each parameter name are quoted by the dialect. A space follows
        // the name even when there are no parameters.
        builder.append("EXEC ").append(dialect.quote(this.tableName)).append(" ");
        
        for (int i= 0; i < this.columns.size(); i++) 
        {
            if (i > 0)
                builder.append(", ");

            builder.append(dialect.quote(this.columns.get(i).name)).append(" = ");

            // Quoted value tokens render through their own toSql. All others go through
            // SqlTokenizer.formatConstant.
            if (this.columns.get(i).constantValue.quoted)
                builder.append(this.columns.get(i).constantValue.toSql(dialect));
            else
                builder.append(SqlTokenizer.formatConstant(this.columns.get(i).constantValue, dialect));
        }

        return builder.toString();
    }
}

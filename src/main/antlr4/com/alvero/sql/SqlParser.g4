/*
 * Structure of select, insert, update and delete statements, enough for
 * QueryParametrizationInspection to tell literals inside predicates, expression lists and case
 * expressions from the others.
 */
parser grammar SqlParser;

options { tokenVocab = SqlLexer; }

parse: statement? (SEMI statement?)* EOF;

statement: selectStatement | insertStatement | updateStatement | deleteStatement;

selectStatement: queryExpression (UNION ALL? queryExpression)* orderByClause? limitClause?;
queryExpression: querySpecification | LPAREN selectStatement RPAREN;
querySpecification: SELECT (DISTINCT | ALL)? selectElement (COMMA selectElement)* (FROM tableSource (COMMA tableSource)*)?
                    whereClause? groupByClause? havingClause?;
selectElement: STAR | qualifiedName DOT STAR | valueExpression (AS? alias)?;

tableSource: tableItem joinPart*;
tableItem: qualifiedName (AS? alias)? | LPAREN selectStatement RPAREN (AS? alias)?;
joinPart: (INNER | CROSS | (LEFT | RIGHT | FULL) OUTER?)? JOIN tableItem (ON expression)?;

whereClause: WHERE expression;
groupByClause: GROUP BY valueExpression (COMMA valueExpression)*;
havingClause: HAVING expression;
orderByClause: ORDER BY orderItem (COMMA orderItem)*;
orderItem: valueExpression (ASC | DESC)?;
limitClause: LIMIT valueExpression ((OFFSET | COMMA) valueExpression)? | OFFSET valueExpression;

insertStatement: INSERT INTO? qualifiedName (LPAREN qualifiedName (COMMA qualifiedName)* RPAREN)?
                 (VALUES expressionList (COMMA expressionList)* | selectStatement);
updateStatement: UPDATE tableItem SET predicate (COMMA predicate)* whereClause?;
deleteStatement: DELETE FROM? tableItem whereClause?;

expressionList: LPAREN expression (COMMA expression)* RPAREN;

expression
    : NOT expression
    | expression AND expression
    | expression OR expression
    | predicate
    ;

predicate
    : valueExpression comparisonOperator valueExpression
    | valueExpression NOT? IN (expressionList | LPAREN selectStatement RPAREN)
    | valueExpression NOT? BETWEEN valueExpression AND valueExpression
    | valueExpression NOT? LIKE valueExpression (ESCAPE valueExpression)?
    | valueExpression IS NOT? NULL
    | EXISTS LPAREN selectStatement RPAREN
    | valueExpression
    ;

comparisonOperator: EQ | NEQ | LT | LE | GT | GE;

valueExpression
    : valueExpression (STAR | DIVIDE | MODULO) valueExpression
    | valueExpression (PLUS | MINUS) valueExpression
    | valueExpression CONCAT valueExpression
    | primary
    ;

primary
    : literal
    | QUESTION
    | PARAM
    | (PLUS | MINUS) primary
    | functionCall
    | caseExpression
    | LPAREN selectStatement RPAREN
    | LPAREN expression RPAREN
    | qualifiedName
    ;

functionCall: ID LPAREN (DISTINCT? (STAR | expression (COMMA expression)*))? RPAREN;

caseExpression: CASE valueExpression? (WHEN expression THEN expression)+ (ELSE expression)? END;

literal: (PLUS | MINUS)? NUMBER | STRING | NULL | TRUE | FALSE;

qualifiedName: ID (DOT ID)*;
alias: ID | STRING;

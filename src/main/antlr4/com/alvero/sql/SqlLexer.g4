/*
 * Tokens of the SQL statements that QueryParametrizationInspection reads: select, insert, update
 * and delete, with their literals, parameters and names. Keywords are case-insensitive, and a
 * character that starts no token becomes an ANY token, so lexing never fails.
 */
lexer grammar SqlLexer;

options { caseInsensitive = true; }

SELECT: 'select';
FROM: 'from';
WHERE: 'where';
INSERT: 'insert';
INTO: 'into';
VALUES: 'values';
UPDATE: 'update';
SET: 'set';
DELETE: 'delete';
AND: 'and';
OR: 'or';
NOT: 'not';
IN: 'in';
IS: 'is';
NULL: 'null';
LIKE: 'like';
ESCAPE: 'escape';
BETWEEN: 'between';
EXISTS: 'exists';
CASE: 'case';
WHEN: 'when';
THEN: 'then';
ELSE: 'else';
END: 'end';
AS: 'as';
ON: 'on';
JOIN: 'join';
INNER: 'inner';
LEFT: 'left';
RIGHT: 'right';
FULL: 'full';
OUTER: 'outer';
CROSS: 'cross';
GROUP: 'group';
BY: 'by';
ORDER: 'order';
HAVING: 'having';
ASC: 'asc';
DESC: 'desc';
LIMIT: 'limit';
OFFSET: 'offset';
DISTINCT: 'distinct';
ALL: 'all';
UNION: 'union';
TRUE: 'true';
FALSE: 'false';

STAR: '*';
DIVIDE: '/';
MODULO: '%';
PLUS: '+';
MINUS: '-';
CONCAT: '||';
EQ: '=';
NEQ: '<>' | '!=';
LE: '<=';
GE: '>=';
LT: '<';
GT: '>';
COMMA: ',';
DOT: '.';
LPAREN: '(';
RPAREN: ')';
SEMI: ';';
QUESTION: '?';

NUMBER: DIGIT+ ('.' DIGIT*)? EXPONENT? | '.' DIGIT+ EXPONENT?;
STRING: '\'' (~'\'' | '\'\'')* '\'';
// Plain and quoted names; '@' names are variables or named parameters.
ID: [a-z_@#$] [a-z0-9_@#$]* | '"' (~'"' | '""')* '"' | '`' ~'`'* '`' | '[' ~']'* ']';
PARAM: ':' [a-z_] [a-z0-9_]*;

WS: [ \t\r\n\f]+ -> channel(HIDDEN);
LINE_COMMENT: '--' ~[\r\n]* -> channel(HIDDEN);
BLOCK_COMMENT: '/*' .*? '*/' -> channel(HIDDEN);
ANY: .;

fragment DIGIT: [0-9];
fragment EXPONENT: 'e' [+-]? DIGIT+;

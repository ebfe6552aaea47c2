/*
 * Stand-in for the vendor's Drill ODBC driver and the Drill server behind it (neither can be had
 * here). An ANSI ODBC 3 driver that iODBC loads through a DSN of stubs/odbc.ini: it answers the
 * explorer's calls from the files of a data folder and hands the relational work to SQLite.
 * Each folder of the data folder is a schema (its storage is the part of its name before the first
 * dot: hbase, or else file), beside INFORMATION_SCHEMA. Tables are loaded into SQLite, one
 * attached database per schema, each time a statement names them.
 */
#include <ctype.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#include <sqlite3.h>
#include <sql.h>
#include <sqlext.h>
#include <odbcinst.h>

#define ISCHEMA "INFORMATION_SCHEMA"

typedef struct { char state[6]; char msg[1024]; } diag_t;
typedef struct { diag_t rec[2]; int n; } diags_t;

typedef struct { diags_t d; } env_t;
typedef struct { diags_t d; sqlite3 *db; char dir[1024]; } dbc_t;
typedef struct { diags_t d; dbc_t *dbc; sqlite3_stmt *st; int pending; } stmt_t;

static void post(diags_t *d, int rec, const char *state, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	strcpy(d->rec[rec].state, state);
	vsnprintf(d->rec[rec].msg, sizeof d->rec[rec].msg, fmt, ap);
	va_end(ap);
	d->n = rec + 1;
}

/* A failed statement answers two records: that it failed and why, then the cause alone. (iODBC
 * puts its own record before them when the program goes on to fetch, so both name the cause.) */
static SQLRETURN fail(stmt_t *s, const char *cause) {
	post(&s->d, 0, "HY000", "[Drill stand-in] The statement failed: %s", cause);
	post(&s->d, 1, "HY000", "[Drill stand-in] %s", cause);
	return SQL_ERROR;
}

static char *text(SQLCHAR *str, SQLINTEGER len) {
	if (!str) return strdup("");
	if (len == SQL_NTS) return strdup((char *) str);
	return strndup((char *) str, len);
}

static int is_dir(const char *path) {
	struct stat sb;
	return stat(path, &sb) == 0 && S_ISDIR(sb.st_mode);
}

static int ends_with(const char *s, const char *suffix) {
	size_t n = strlen(s), m = strlen(suffix);
	return n >= m && strcasecmp(s + n - m, suffix) == 0;
}

static int visible(const struct dirent *e) {
	return e->d_name[0] != '.';
}

static int folder(const struct dirent *e) {
	return visible(e) && e->d_type == DT_DIR;
}

/* Storage type of a schema folder: the name before its first dot. */
static const char *storage(const char *schema) {
	if (strcasecmp(schema, ISCHEMA) == 0) return "ischema";
	return strncmp(schema, "hbase", 5) == 0 && (schema[5] == 0 || schema[5] == '.') ? "hbase" : "file";
}

static int run(dbc_t *c, const char *sql, const char **params, int n) {
	sqlite3_stmt *st;
	int rc = sqlite3_prepare_v2(c->db, sql, -1, &st, NULL);
	if (rc != SQLITE_OK) return rc;
	for (int i = 0; i < n; i++) sqlite3_bind_text(st, i + 1, params[i], -1, SQLITE_TRANSIENT);
	while ((rc = sqlite3_step(st)) == SQLITE_ROW);
	sqlite3_finalize(st);
	return rc == SQLITE_DONE ? SQLITE_OK : rc;
}

/* "schema"."table", quoted for SQLite */
static char *qualified(const char *schema, const char *table) {
	return sqlite3_mprintf("\"%w\".\"%w\"", schema, table);
}

static int recreate(dbc_t *c, char *name, const char *columns) {
	char *sql = sqlite3_mprintf("DROP TABLE IF EXISTS %s", name);
	int rc = run(c, sql, NULL, 0);
	sqlite3_free(sql);
	sql = sqlite3_mprintf("CREATE TABLE %s(%s)", name, columns);
	if (rc == SQLITE_OK) rc = run(c, sql, NULL, 0);
	sqlite3_free(sql);
	return rc;
}

/* The fields of one delimited line as a JSON array; double quotes group a field. */
static char *fields(const char *line, char delim) {
	sqlite3_str *out = sqlite3_str_new(NULL);
	sqlite3_str_appendchar(out, 1, '[');
	const char *p = line;
	for (int first = 1;; first = 0) {
		if (!first) sqlite3_str_appendchar(out, 1, ',');
		sqlite3_str_appendchar(out, 1, '"');
		int quoted = *p == '"';
		if (quoted) p++;
		for (; *p && (quoted || *p != delim); p++) {
			if (quoted && *p == '"') {
				if (p[1] != '"') { quoted = 0; continue; }
				p++;
			}
			if (*p == '"' || *p == '\\') sqlite3_str_appendf(out, "\\%c", *p);
			else if ((unsigned char) *p < 0x20) sqlite3_str_appendf(out, "\\u%04x", *p);
			else sqlite3_str_appendchar(out, 1, *p);
		}
		sqlite3_str_appendchar(out, 1, '"');
		if (*p != delim) break;
		p++;
	}
	sqlite3_str_appendchar(out, 1, ']');
	return sqlite3_str_finish(out);
}

/* Appends each line of a file to table, as a JSON array of fields (delim) or as it stands (0). */
static int add_lines(dbc_t *c, const char *table, const char *path, char delim) {
	FILE *f = fopen(path, "r");
	if (!f) return SQLITE_CANTOPEN;
	char *sql = sqlite3_mprintf("INSERT INTO %s VALUES(?)", table), *line = NULL;
	size_t cap = 0;
	ssize_t len;
	int rc = SQLITE_OK;
	while (rc == SQLITE_OK && (len = getline(&line, &cap, f)) >= 0) {
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) line[--len] = 0;
		if (len == 0) continue;
		char *value = delim ? fields(line, delim) : NULL;
		const char *param = value ? value : line;
		rc = run(c, sql, &param, 1);
		sqlite3_free(value);
	}
	free(line);
	fclose(f);
	sqlite3_free(sql);
	return rc;
}

static char delimiter(const char *name) {
	return ends_with(name, ".tsv") ? '\t' : ends_with(name, ".psv") ? '|' : ',';
}

/* A file of one JSON object a line: its keys are the columns, typed by their first value. */
static int load_json(dbc_t *c, const char *table, const char *path) {
	int rc = recreate(c, "temp.stage", "j");
	if (rc == SQLITE_OK) rc = add_lines(c, "temp.stage", path, 0);
	if (rc != SQLITE_OK) return rc;
	sqlite3_stmt *st;
	rc = sqlite3_prepare_v2(c->db, "SELECT key, CASE type WHEN 'object' THEN 'MAP' WHEN 'array' THEN 'ARRAY' "
		"WHEN 'integer' THEN 'BIGINT' WHEN 'real' THEN 'DOUBLE' WHEN 'true' THEN 'BOOLEAN' "
		"WHEN 'false' THEN 'BOOLEAN' ELSE 'VARCHAR' END FROM temp.stage, json_each(stage.j) "
		"GROUP BY key ORDER BY MIN(stage.rowid * 1000000 + json_each.id)", -1, &st, NULL);
	if (rc != SQLITE_OK) return rc;
	sqlite3_str *cols = sqlite3_str_new(NULL), *select = sqlite3_str_new(NULL);
	while (sqlite3_step(st) == SQLITE_ROW) {
		const char *key = (const char *) sqlite3_column_text(st, 0);
		const char *sep = sqlite3_str_length(cols) ? ", " : "";
		sqlite3_str_appendf(cols, "%s\"%w\" %s", sep, key, sqlite3_column_text(st, 1));
		sqlite3_str_appendf(select, "%sjson_extract(j, '$.\"' || %Q || '\"')", sep, key);
	}
	sqlite3_finalize(st);
	char *columns = sqlite3_str_finish(cols), *values = sqlite3_str_finish(select);
	rc = recreate(c, (char *) table, columns && *columns ? columns : "columns");
	char *sql = sqlite3_mprintf("INSERT INTO %s SELECT %s FROM temp.stage", table, values);
	if (rc == SQLITE_OK && values && *values) rc = run(c, sql, NULL, 0);
	sqlite3_free(sql);
	sqlite3_free(columns);
	sqlite3_free(values);
	return rc;
}

static int load_table(dbc_t *c, const char *schema, const char *name);

static char *translate(dbc_t *c, const char *sql, int *rc);

/* INFORMATION_SCHEMA's tables, read from the data folder each time. */
static int load_ischema(dbc_t *c, const char *name) {
	struct dirent **schemas;
	int n = scandir(c->dir, &schemas, folder, alphasort), rc = SQLITE_OK;
	if (n < 0) return SQLITE_CANTOPEN;
	char *table = qualified(ISCHEMA, name);
	if (strcasecmp(name, "SCHEMATA") == 0) {
		rc = recreate(c, table, "CATALOG_NAME VARCHAR, SCHEMA_NAME VARCHAR, SCHEMA_OWNER VARCHAR, TYPE VARCHAR, IS_MUTABLE VARCHAR");
		char *sql = sqlite3_mprintf("INSERT INTO %s VALUES('DRILL', ?1, '<owner>', ?2, CASE ?2 WHEN 'file' THEN 'YES' ELSE 'NO' END)", table);
		for (int i = 0; rc == SQLITE_OK && i <= n; i++) {
			const char *row[] = { i < n ? schemas[i]->d_name : ISCHEMA, storage(i < n ? schemas[i]->d_name : ISCHEMA) };
			rc = run(c, sql, row, 2);
		}
		sqlite3_free(sql);
	} else if (strcasecmp(name, "TABLES") == 0 || strcasecmp(name, "COLUMNS") == 0) {
		int tables = strcasecmp(name, "TABLES") == 0;
		rc = recreate(c, table, tables ? "TABLE_CATALOG VARCHAR, TABLE_SCHEMA VARCHAR, TABLE_NAME VARCHAR, TABLE_TYPE VARCHAR"
			: "TABLE_CATALOG VARCHAR, TABLE_SCHEMA VARCHAR, TABLE_NAME VARCHAR, COLUMN_NAME VARCHAR, "
			  "ORDINAL_POSITION INTEGER, DATA_TYPE VARCHAR, IS_NULLABLE VARCHAR");
		char *sql = sqlite3_mprintf(tables ? "INSERT INTO %s VALUES('DRILL', ?, ?, ?)"
			: "INSERT INTO %s SELECT 'DRILL', ?1, ?2, name, ROW_NUMBER() OVER (ORDER BY cid), type, 'YES' "
			  "FROM pragma_table_info(?2, ?1) WHERE name <> 'row_key'", table);
		const char *ischema[][3] = { { ISCHEMA, "COLUMNS", "SYSTEM_TABLE" }, { ISCHEMA, "SCHEMATA", "SYSTEM_TABLE" },
			{ ISCHEMA, "TABLES", "SYSTEM_TABLE" } };
		for (int i = 0; tables && rc == SQLITE_OK && i < 3; i++) rc = run(c, sql, ischema[i], 3);
		for (int i = 0; rc == SQLITE_OK && i < n; i++) {
			const char *schema = schemas[i]->d_name;
			int hbase = strcmp(storage(schema), "hbase") == 0;
			char *path = sqlite3_mprintf("%s/%s", c->dir, schema);
			struct dirent **files;
			int m = scandir(path, &files, visible, alphasort);
			for (int j = 0; j < m; j++) {
				char *tname = strdup(files[j]->d_name);
				int view = ends_with(tname, ".view.drill");
				if (view) tname[strlen(tname) - 11] = 0;
				const char *row[] = { schema, tname, view ? "VIEW" : "TABLE" };
				if (rc == SQLITE_OK && (view || hbase) && (tables || (hbase && (rc = load_table(c, schema, tname)) == SQLITE_OK)))
					rc = run(c, sql, row, tables ? 3 : 2);
				free(tname);
				free(files[j]);
			}
			if (m >= 0) free(files);
			sqlite3_free(path);
		}
		sqlite3_free(sql);
	}
	for (int i = 0; i < n; i++) free(schemas[i]);
	free(schemas);
	sqlite3_free(table);
	return rc;
}

/* Loads `schema`.`name` from the data folder; an unknown name is left to SQLite to report. */
static int load_table(dbc_t *c, const char *schema, const char *name) {
	if (strcasecmp(schema, ISCHEMA) == 0) return load_ischema(c, name);
	char *dir = sqlite3_mprintf("%s/%s", c->dir, schema);
	char *path = sqlite3_mprintf("%s/%s", dir, name), *view = sqlite3_mprintf("%s.view.drill", path);
	char *table = qualified(schema, name);
	struct stat sb;
	int rc = SQLITE_OK;
	if (!is_dir(dir) || (stat(path, &sb) != 0 && stat(view, &sb) != 0)) {
		/* nothing to load */
	} else if (strcmp(storage(schema), "hbase") == 0 || ends_with(name, ".json")) {
		rc = load_json(c, table, path);
	} else if (stat(path, &sb) != 0) {
		/* a view: a table made by its stored query */
		FILE *f = fopen(view, "r");
		char *query = NULL, *drop = sqlite3_mprintf("DROP TABLE IF EXISTS %s", table), *sql;
		size_t cap = 0;
		if (!f || getdelim(&query, &cap, 0, f) < 0) rc = SQLITE_CANTOPEN;
		if (f) fclose(f);
		if (rc == SQLITE_OK) rc = run(c, drop, NULL, 0);
		char *select = rc == SQLITE_OK ? translate(c, query, &rc) : NULL;
		sql = sqlite3_mprintf("CREATE TABLE %s AS %s", table, select);
		if (rc == SQLITE_OK) rc = run(c, sql, NULL, 0);
		sqlite3_free(sql);
		sqlite3_free(select);
		sqlite3_free(drop);
		free(query);
	} else {
		/* a text file, or a folder read as the files in it */
		struct dirent **files = NULL;
		int n = S_ISDIR(sb.st_mode) ? scandir(path, &files, visible, alphasort) : 1;
		rc = recreate(c, table, "columns VARCHAR ARRAY");
		for (int i = 0; i < n; i++) {
			char *file = files ? sqlite3_mprintf("%s/%s", path, files[i]->d_name) : sqlite3_mprintf("%s", path);
			if (rc == SQLITE_OK && !is_dir(file)) rc = add_lines(c, table, file, delimiter(file));
			sqlite3_free(file);
			if (files) free(files[i]);
		}
		free(files);
	}
	sqlite3_free(table);
	sqlite3_free(view);
	sqlite3_free(path);
	sqlite3_free(dir);
	return rc;
}

/* Reads a backquoted name at *p into out; advances past it. */
static int quoted_name(const char **p, char *out, size_t size) {
	if (**p != '`') return 0;
	const char *end = strchr(*p + 1, '`');
	if (!end || (size_t) (end - *p - 1) >= size) return 0;
	memcpy(out, *p + 1, end - *p - 1);
	out[end - *p - 1] = 0;
	*p = end + 1;
	return 1;
}

/* Reads `schema`.`name` at *p, skipping blanks before it. */
static int table_name(const char **p, char *schema, char *name) {
	while (**p == ' ' || **p == '\t' || **p == '\n' || **p == '\r') (*p)++;
	return quoted_name(p, schema, 256) && *(*p)++ == '.' && quoted_name(p, name, 1024);
}

static int keyword(const char **p, const char *word) {
	while (**p == ' ' || **p == '\t' || **p == '\n' || **p == '\r') (*p)++;
	size_t n = strlen(word);
	if (strncasecmp(*p, word, n) != 0) return 0;
	*p += n;
	return 1;
}

/* Loads every table the statement names and writes it for SQLite: columns[n] and
 * `family`['qualifier'] become JSON look-ups. */
static char *translate(dbc_t *c, const char *sql, int *rc) {
	sqlite3_str *out = sqlite3_str_new(NULL);
	const char *p = sql;
	char schema[256], name[1024];
	while (*p && *rc == SQLITE_OK) {
		const char *start = p, *q = p;
		if (*p == '\'') {
			const char *end = p + 1;
			while (*end && !(end[0] == '\'' && end[1] != '\'')) end += end[0] == '\'' ? 2 : 1;
			p = *end ? end + 1 : end;
			sqlite3_str_append(out, start, p - start);
		} else if (table_name(&q, schema, name)) {
			*rc = load_table(c, schema, name);
			sqlite3_str_append(out, start, q - start);
			p = q;
		} else if (strncasecmp(p, ISCHEMA ".", 19) == 0) {
			q = p + 19;
			size_t n = strspn(q, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_0123456789");
			if (n && n < sizeof name) {
				memcpy(name, q, n);
				name[n] = 0;
				q += n;
			} else if (!quoted_name(&q, name, sizeof name)) {
				q = p + 19;
			}
			if (q > p + 19) *rc = load_table(c, ISCHEMA, name);
			sqlite3_str_append(out, start, q - start);
			p = q;
		} else if (*p == '`' || isalpha((unsigned char) *p) || *p == '_') {
			if (*p == '`') {
				const char *end = strchr(p + 1, '`');
				q = end ? end + 1 : p + strlen(p);
			} else {
				while (isalnum((unsigned char) *q) || *q == '_') q++;
			}
			size_t n;
			if (q[0] == '[' && (n = strspn(q + 1, "0123456789")) > 0 && q[1 + n] == ']') {
				sqlite3_str_appendf(out, "json_extract(%.*s, '$[%.*s]')", (int) (q - p), p, (int) n, q + 1);
				p = q + n + 2;
			} else if (q[0] == '[' && q[1] == '\'' && (n = strcspn(q + 2, "'")) && q[2 + n] == '\'' && q[3 + n] == ']') {
				sqlite3_str_appendf(out, "json_extract(%.*s, '$.\"%.*s\"')", (int) (q - p), p, (int) n, q + 2);
				p = q + n + 4;
			} else {
				sqlite3_str_append(out, p, q - p);
				p = q;
			}
		} else {
			sqlite3_str_appendchar(out, 1, *p++);
		}
	}
	return sqlite3_str_finish(out);
}

/* Prepares sql and steps to its first row, so that a failing or long query fails or waits here. */
static SQLRETURN start(stmt_t *s, sqlite3_stmt *st) {
	s->st = st;
	int rc = sqlite3_step(st);
	s->pending = rc == SQLITE_ROW;
	if (rc == SQLITE_ROW || rc == SQLITE_DONE) return SQL_SUCCESS;
	return fail(s, sqlite3_errmsg(s->dbc->db));
}

static SQLRETURN query(stmt_t *s, const char *sql) {
	int rc = SQLITE_OK;
	char *translated = translate(s->dbc, sql, &rc);
	sqlite3_stmt *st = NULL;
	if (rc == SQLITE_OK) rc = sqlite3_prepare_v2(s->dbc->db, translated, -1, &st, NULL);
	sqlite3_free(translated);
	if (rc != SQLITE_OK) return fail(s, sqlite3_errmsg(s->dbc->db));
	return start(s, st);
}

/* Answers rows of text built here: SELECT column1 AS name, ... FROM (VALUES (?, ...), ...). */
static SQLRETURN answer(stmt_t *s, const char *const *columns, int ncols, const char **values, int nrows) {
	sqlite3_str *sql = sqlite3_str_new(NULL);
	sqlite3_str_appendall(sql, "SELECT ");
	for (int i = 0; i < ncols; i++) sqlite3_str_appendf(sql, "%scolumn%d AS \"%w\"", i ? ", " : "", i + 1, columns[i]);
	sqlite3_str_appendall(sql, " FROM (VALUES ");
	for (int r = 0; r < (nrows ? nrows : 1); r++) {
		sqlite3_str_appendall(sql, r ? ", (" : "(");
		for (int i = 0; i < ncols; i++) sqlite3_str_appendall(sql, i ? ", ?" : "?");
		sqlite3_str_appendchar(sql, 1, ')');
	}
	sqlite3_str_appendall(sql, nrows ? ")" : ") WHERE 0");
	char *text = sqlite3_str_finish(sql);
	sqlite3_stmt *st;
	int rc = sqlite3_prepare_v2(s->dbc->db, text, -1, &st, NULL);
	sqlite3_free(text);
	if (rc != SQLITE_OK) return fail(s, sqlite3_errmsg(s->dbc->db));
	for (int i = 0; i < ncols * nrows; i++) sqlite3_bind_text(st, i + 1, values[i], -1, SQLITE_TRANSIENT);
	return start(s, st);
}

static SQLRETURN show_files(stmt_t *s, const char *schema, const char *folder) {
	static const char *const columns[] = { "name", "isDirectory", "isFile", "length" };
	char *path = sqlite3_mprintf("%s/%s/%s", s->dbc->dir, schema, folder);
	struct dirent **files;
	int n = scandir(path, &files, visible, alphasort);
	if (n < 0) {
		sqlite3_free(path);
		return fail(s, "No folder named that in the schema.");
	}
	const char **values = calloc(4 * n + 1, sizeof *values);
	char (*lengths)[24] = calloc(n + 1, sizeof *lengths);
	for (int i = 0; i < n; i++) {
		char *file = sqlite3_mprintf("%s/%s", path, files[i]->d_name);
		struct stat sb;
		stat(file, &sb);
		snprintf(lengths[i], sizeof lengths[i], "%lld", (long long) sb.st_size);
		values[4 * i] = files[i]->d_name;
		values[4 * i + 1] = S_ISDIR(sb.st_mode) ? "1" : "0";
		values[4 * i + 2] = S_ISDIR(sb.st_mode) ? "0" : "1";
		values[4 * i + 3] = lengths[i];
		sqlite3_free(file);
	}
	SQLRETURN ret = answer(s, columns, 4, values, n);
	for (int i = 0; i < n; i++) free(files[i]);
	free(files);
	free(values);
	free(lengths);
	sqlite3_free(path);
	return ret;
}

static SQLRETURN create_view(stmt_t *s, const char *schema, const char *name, const char *select, int replace) {
	static const char *const columns[] = { "ok", "summary" };
	char *dir = sqlite3_mprintf("%s/%s", s->dbc->dir, schema), *summary;
	char *path = sqlite3_mprintf("%s/%s.view.drill", dir, name);
	struct stat sb;
	const char *ok = "0";
	stmt_t check = { .dbc = s->dbc };
	if (!is_dir(dir) || strcmp(storage(schema), "file") != 0) {
		summary = sqlite3_mprintf("Schema [%s] is immutable.", schema);
	} else if (!*name) {
		summary = sqlite3_mprintf("The view name is empty.");
	} else if (!replace && stat(path, &sb) == 0) {
		summary = sqlite3_mprintf("A view with given name [%s] already exists in schema [%s]", name, schema);
	} else if (!SQL_SUCCEEDED(query(&check, select))) {
		summary = sqlite3_mprintf("%s", check.d.rec[1].msg);
	} else {
		FILE *f = fopen(path, "w");
		if (f && fputs(select, f) >= 0 && fclose(f) == 0) {
			ok = "1";
			summary = sqlite3_mprintf("View '%s' created successfully in '%s' schema", name, schema);
		} else {
			summary = sqlite3_mprintf("Could not write the view file of [%s].", name);
		}
	}
	sqlite3_finalize(check.st);
	const char *values[] = { ok, summary };
	SQLRETURN ret = answer(s, columns, 2, values, 1);
	sqlite3_free(summary);
	sqlite3_free(path);
	sqlite3_free(dir);
	return ret;
}

/* Runs one statement as the server would: SHOW FILES, DESCRIBE, CREATE VIEW or a query. */
static SQLRETURN prepare(stmt_t *s, const char *sql) {
	const char *p = sql;
	char schema[256], name[1024];
	if (keyword(&p, "SHOW") && keyword(&p, "FILES") && keyword(&p, "IN") && table_name(&p, schema, name))
		return show_files(s, schema, name);
	p = sql;
	if (keyword(&p, "DESCRIBE") && table_name(&p, schema, name)) {
		static const char *const describe = "SELECT name AS COLUMN_NAME, COALESCE(NULLIF(type, ''), 'ANY') AS DATA_TYPE, "
			"CASE \"notnull\" WHEN 0 THEN 'YES' ELSE 'NO' END AS IS_NULLABLE FROM pragma_table_info(?2, ?1)";
		int rc = load_table(s->dbc, schema, name);
		sqlite3_stmt *st;
		if (rc == SQLITE_OK) rc = sqlite3_prepare_v2(s->dbc->db, describe, -1, &st, NULL);
		if (rc != SQLITE_OK) return fail(s, sqlite3_errmsg(s->dbc->db));
		sqlite3_bind_text(st, 1, schema, -1, SQLITE_TRANSIENT);
		sqlite3_bind_text(st, 2, name, -1, SQLITE_TRANSIENT);
		return start(s, st);
	}
	p = sql;
	int replace = 0;
	if (keyword(&p, "CREATE") && ((replace = keyword(&p, "OR") && keyword(&p, "REPLACE")), keyword(&p, "VIEW"))
			&& table_name(&p, schema, name) && keyword(&p, "AS"))
		return create_view(s, schema, name, p, replace);
	return query(s, sql);
}

/* ---- the ODBC entry points ---- */

static diags_t *diags(SQLSMALLINT type, SQLHANDLE h) {
	if (!h) return NULL;
	return type == SQL_HANDLE_ENV ? &((env_t *) h)->d : type == SQL_HANDLE_DBC ? &((dbc_t *) h)->d
		: type == SQL_HANDLE_STMT ? &((stmt_t *) h)->d : NULL;
}

static SQLRETURN copy_out(const char *value, SQLPOINTER out, SQLINTEGER size, void *length, int small) {
	if (length) {
		if (small) *(SQLSMALLINT *) length = strlen(value);
		else *(SQLINTEGER *) length = strlen(value);
	}
	if (out && size > 0) snprintf(out, size, "%s", value);
	return out && (SQLINTEGER) strlen(value) >= size ? SQL_SUCCESS_WITH_INFO : SQL_SUCCESS;
}

SQLRETURN SQL_API SQLAllocHandle(SQLSMALLINT type, SQLHANDLE input, SQLHANDLE *output) {
	if (type == SQL_HANDLE_ENV) *output = calloc(1, sizeof(env_t));
	else if (type == SQL_HANDLE_DBC) *output = calloc(1, sizeof(dbc_t));
	else if (type == SQL_HANDLE_STMT) {
		stmt_t *s = calloc(1, sizeof(stmt_t));
		s->dbc = input;
		*output = s;
	} else return SQL_ERROR;
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLFreeStmt(SQLHSTMT h, SQLUSMALLINT option) {
	stmt_t *s = h;
	if (option == SQL_CLOSE || option == SQL_DROP) {
		sqlite3_finalize(s->st);
		s->st = NULL;
		s->pending = 0;
	}
	if (option == SQL_DROP) free(s);
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLDisconnect(SQLHDBC h) {
	dbc_t *c = h;
	sqlite3_close_v2(c->db);
	c->db = NULL;
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLFreeHandle(SQLSMALLINT type, SQLHANDLE h) {
	if (type == SQL_HANDLE_STMT) return SQLFreeStmt(h, SQL_DROP);
	if (type == SQL_HANDLE_DBC) SQLDisconnect(h);
	free(h);
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLSetEnvAttr(SQLHENV h, SQLINTEGER attr, SQLPOINTER value, SQLINTEGER length) {
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLSetConnectAttr(SQLHDBC h, SQLINTEGER attr, SQLPOINTER value, SQLINTEGER length) {
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLSetStmtAttr(SQLHSTMT h, SQLINTEGER attr, SQLPOINTER value, SQLINTEGER length) {
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLGetStmtAttr(SQLHSTMT h, SQLINTEGER attr, SQLPOINTER value, SQLINTEGER size, SQLINTEGER *length) {
	/* the descriptor handles that iODBC asks for on each new statement: this statement stands for them */
	if (value) *(SQLPOINTER *) value = h;
	if (length) *length = sizeof(SQLPOINTER);
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLGetInfo(SQLHDBC h, SQLUSMALLINT type, SQLPOINTER value, SQLSMALLINT size, SQLSMALLINT *length) {
	const char *text = type == SQL_DRIVER_ODBC_VER ? "03.00" : type == SQL_DBMS_NAME ? "Drill" : "";
	if (type == SQL_DRIVER_ODBC_VER || type == SQL_DBMS_NAME || (size > 0 && size < 4)) return copy_out(text, value, size, length, 1);
	if (value) *(SQLUINTEGER *) value = 0;
	if (length) *length = sizeof(SQLUINTEGER);
	return SQL_SUCCESS;
}

/* The value of key in a connection string "KEY=value;KEY=value", else in the DSN's section. */
static void setting(const char *conn, const char *key, char *out, int size) {
	size_t n = strlen(key);
	for (const char *p = conn; p && *p; p = strchr(p, ';') ? strchr(p, ';') + 1 : NULL) {
		while (*p == ' ') p++;
		if (strncasecmp(p, key, n) == 0 && p[n] == '=') {
			snprintf(out, size, "%.*s", (int) strcspn(p + n + 1, ";"), p + n + 1);
			return;
		}
	}
	char dsn[256] = "";
	if (strcasecmp(key, "DSN") != 0) setting(conn, "DSN", dsn, sizeof dsn);
	out[0] = 0;
	if (*dsn) SQLGetPrivateProfileString(dsn, key, "", out, size, "odbc.ini");
}

static int user_allowed(const char *dir, const char *user, const char *password) {
	char *path = sqlite3_mprintf("%s/users", dir), *line = NULL;
	char *entry = sqlite3_mprintf("%s:%s", user, password);
	size_t cap = 0;
	ssize_t len;
	int allowed = 0;
	FILE *f = fopen(path, "r");
	while (f && !allowed && (len = getline(&line, &cap, f)) >= 0) {
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) line[--len] = 0;
		allowed = strcmp(line, entry) == 0;
	}
	if (f) fclose(f);
	free(line);
	sqlite3_free(entry);
	sqlite3_free(path);
	return allowed;
}

SQLRETURN SQL_API SQLDriverConnect(SQLHDBC h, SQLHWND window, SQLCHAR *in, SQLSMALLINT inLength, SQLCHAR *out,
		SQLSMALLINT outSize, SQLSMALLINT *outLength, SQLUSMALLINT completion) {
	dbc_t *c = h;
	char *conn = text(in, inLength), auth[64], user[256], password[256];
	c->d.n = 0;
	setting(conn, "DataFolder", c->dir, sizeof c->dir);
	setting(conn, "AuthenticationType", auth, sizeof auth);
	setting(conn, "UID", user, sizeof user);
	setting(conn, "PWD", password, sizeof password);
	if (!is_dir(c->dir)) {
		post(&c->d, 0, "08001", "[Drill stand-in] The data folder '%s' does not exist.", c->dir);
	} else if (strcasecmp(auth, "Plain") == 0 && !user_allowed(c->dir, user, password)) {
		post(&c->d, 0, "28000", "[Drill stand-in] Authentication failed for user '%s'.", user);
	} else if (sqlite3_open_v2(":memory:", &c->db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
		post(&c->d, 0, "08001", "[Drill stand-in] %s", sqlite3_errmsg(c->db));
	} else {
		struct dirent **schemas;
		int n = scandir(c->dir, &schemas, folder, alphasort);
		for (int i = 0; i <= n; i++) {
			const char *name = i < n ? schemas[i]->d_name : ISCHEMA;
			run(c, "ATTACH ':memory:' AS ?", &name, 1);
		}
		for (int i = 0; i < n; i++) free(schemas[i]);
		free(schemas);
		copy_out(conn, out, outSize, outLength, 1);
	}
	free(conn);
	return c->d.n ? SQL_ERROR : SQL_SUCCESS;
}

SQLRETURN SQL_API SQLExecDirect(SQLHSTMT h, SQLCHAR *sql, SQLINTEGER length) {
	stmt_t *s = h;
	char *statement = text(sql, length);
	s->d.n = 0;
	SQLFreeStmt(h, SQL_CLOSE);
	/* tables are loaded anew for each statement, which SQLite allows only once no other one reads */
	for (sqlite3_stmt *other = sqlite3_next_stmt(s->dbc->db, NULL); other; other = sqlite3_next_stmt(s->dbc->db, other))
		sqlite3_reset(other);
	SQLRETURN ret = prepare(s, statement);
	free(statement);
	return ret;
}

SQLRETURN SQL_API SQLTables(SQLHSTMT h, SQLCHAR *catalog, SQLSMALLINT catalogLength, SQLCHAR *schema,
		SQLSMALLINT schemaLength, SQLCHAR *table, SQLSMALLINT tableLength, SQLCHAR *type, SQLSMALLINT typeLength) {
	/* the schema list: each schema's name and storage type, and whether views may be created in it */
	return SQLExecDirect(h, (SQLCHAR *) "SELECT CATALOG_NAME AS TABLE_CAT, SCHEMA_NAME AS TABLE_SCHEM, '' AS TABLE_NAME, "
		"'' AS TABLE_TYPE, '' AS REMARKS, TYPE, IS_MUTABLE FROM INFORMATION_SCHEMA.SCHEMATA", SQL_NTS);
}

SQLRETURN SQL_API SQLNumResultCols(SQLHSTMT h, SQLSMALLINT *count) {
	stmt_t *s = h;
	*count = s->st ? sqlite3_column_count(s->st) : 0;
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLColAttribute(SQLHSTMT h, SQLUSMALLINT column, SQLUSMALLINT field, SQLPOINTER text,
		SQLSMALLINT size, SQLSMALLINT *length, SQLLEN *number) {
	stmt_t *s = h;
	if (!s->st || column < 1 || column > sqlite3_column_count(s->st)) return SQL_ERROR;
	const char *name = sqlite3_column_name(s->st, column - 1), *type = sqlite3_column_decltype(s->st, column - 1);
	if (!type) {
		static const char *const types[] = { "", "BIGINT", "DOUBLE", "VARCHAR", "VARBINARY", "VARCHAR" };
		type = types[s->pending ? sqlite3_column_type(s->st, column - 1) : SQLITE_TEXT];
	}
	if (number) *number = field == SQL_DESC_NULLABLE ? SQL_NULLABLE : 0;
	if (field == SQL_DESC_TYPE_NAME) return copy_out(type, text, size, length, 1);
	if (field == SQL_DESC_BASE_COLUMN_NAME || field == SQL_DESC_NAME || field == SQL_DESC_LABEL || field == SQL_COLUMN_NAME)
		return copy_out(name, text, size, length, 1);
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLFetch(SQLHSTMT h) {
	stmt_t *s = h;
	if (!s->st) return SQL_NO_DATA;
	if (s->pending) {
		s->pending = 0;
		return SQL_SUCCESS;
	}
	int rc = sqlite3_step(s->st);
	if (rc == SQLITE_ROW) return SQL_SUCCESS;
	if (rc == SQLITE_DONE) return SQL_NO_DATA;
	return fail(s, sqlite3_errmsg(s->dbc->db));
}

SQLRETURN SQL_API SQLGetData(SQLHSTMT h, SQLUSMALLINT column, SQLSMALLINT type, SQLPOINTER value, SQLLEN size,
		SQLLEN *length) {
	stmt_t *s = h;
	if (!s->st || column < 1 || column > sqlite3_column_count(s->st)) return SQL_ERROR;
	const char *text = (const char *) sqlite3_column_text(s->st, column - 1);
	if (!text) {
		if (length) *length = SQL_NULL_DATA;
		return SQL_SUCCESS;
	}
	if (length) *length = strlen(text);
	if (value && size > 0) snprintf(value, size, "%s", text);
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLCancel(SQLHSTMT h) {
	stmt_t *s = h;
	if (s->dbc->db) sqlite3_interrupt(s->dbc->db);
	return SQL_SUCCESS;
}

SQLRETURN SQL_API SQLGetDiagRec(SQLSMALLINT type, SQLHANDLE h, SQLSMALLINT rec, SQLCHAR *state, SQLINTEGER *native,
		SQLCHAR *message, SQLSMALLINT size, SQLSMALLINT *length) {
	diags_t *d = diags(type, h);
	if (!d || rec < 1 || rec > d->n) return SQL_NO_DATA;
	if (state) memcpy(state, d->rec[rec - 1].state, 6);
	if (native) *native = 0;
	return copy_out(d->rec[rec - 1].msg, message, size, length, 1);
}

SQLRETURN SQL_API SQLGetDiagField(SQLSMALLINT type, SQLHANDLE h, SQLSMALLINT rec, SQLSMALLINT field, SQLPOINTER info,
		SQLSMALLINT size, SQLSMALLINT *length) {
	diags_t *d = diags(type, h);
	if (!d) return SQL_INVALID_HANDLE;
	if (field == SQL_DIAG_NUMBER) {
		*(SQLINTEGER *) info = d->n;
		return SQL_SUCCESS;
	}
	if (rec < 1 || rec > d->n) return SQL_NO_DATA;
	if (field == SQL_DIAG_MESSAGE_TEXT) return copy_out(d->rec[rec - 1].msg, info, size, length, 1);
	if (field == SQL_DIAG_SQLSTATE) return copy_out(d->rec[rec - 1].state, info, size, length, 1);
	if (field == SQL_DIAG_NATIVE) *(SQLINTEGER *) info = 0;
	return SQL_SUCCESS;
}

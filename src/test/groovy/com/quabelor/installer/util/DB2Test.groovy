/*
 * Checks the SQL text that the DB2 dialect of DatabaseType generates: tablespace create, drop and
 * grant statements, the JDBC URL, type mapping, foreign key delete rules and trigger bodies. Most
 * expectations are exact strings or prefixes, so spacing and line breaks in the generated SQL are
 * part of what is tested. Only the last test opens a connection, and it expects that connection to
 * fail.
 */
package com.quabelor.installer.util

import java.sql.SQLException
import org.junit.Test

class DB2Test {

    /**
     * The dialect is looked up by the vendor name "DB2".
     */
    DatabaseType db2 = DatabaseType.forVendor("DB2")

    @Test
    void databaseStatementsAndUrl() {
        // The temporary tablespace name appends TEMP to the given name, and its container is
        // upper-cased: xm gives xmTEMP and 'XMTEMP'.
        assert db2.getCreateDatabaseStatements("xm") == [
                "CREATE TABLESPACE xm MANAGED BY AUTOMATIC STORAGE INITIALSIZE 650M INCREASESIZE 50M",
                "CREATE USER TEMPORARY TABLESPACE xmTEMP PAGESIZE 32 K MANAGED BY SYSTEM USING ('XMTEMP')"]
        assert db2.getDropDatabaseStatements("xm")[-1] == "DROP TABLESPACE xm"
        assert db2.getGrantStatements("xm", "bob")[2] == "GRANT USE OF TABLESPACE xmTEMP TO USER bob"
        assert db2.getUrl("localhost", "50000", "XM", "bob").startsWith("jdbc:db2://localhost:50000/XM:fullyMaterializeLobData=true;")
        // This one key is forced to NO ACTION whatever rule is asked, while other keys keep the
        // requested rule.
        assert db2.getOnDeleteBehaviour("CASCADE", "ORGS_RECIPIENTS_FK1") == "NO ACTION"
        assert db2.getOnDeleteBehaviour("CASCADE", "OTHER_FK") == "CASCADE"
    }

    @Test
    void typeStrings() {
        assert db2.getTypeString("BIGINT", 19, false) == "BIGINT"
        // NUMERIC with length 10 maps to BIGINT, not to a NUMERIC type.
        assert db2.getTypeString("NUMERIC", 10, false) == "BIGINT"
        // BOOL has no native mapping here and becomes a one-character VARCHAR.
        assert db2.getTypeString("BOOL", null, false) == "VARCHAR(1)"
        assert db2.getTypeString("VARCHAR", 20, false) == "VARCHAR(20)"
        assert db2.getTypeString("BYTEA", null, false) == "BLOB"
    }

    @Test
    void triggers() {
        // The IA trigger fires only when a listed column changes, here NAME.
        List<String> ia = db2.getCreateTriggerIA("ORGS", "ORGS_IA", "BEFORE", "INSERT OR UPDATE", ["NAME"], null, null)
        assert ia.size() == 1
        assert ia[0].startsWith("CREATE OR REPLACE TRIGGER ORGS_IA \nBEFORE INSERT OR UPDATE \n ON ORGS\n REFERENCING NEW AS n OLD AS o \n FOR EACH ROW \nBEGIN")
        assert ia[0].contains("IF ((o.NAME != n.NAME)")

        String rev = db2.getCreateTriggerREV("NODES", "NODES_REV", "AFTER", "INSERT", ["ID", "DELETED_ID", "LAST_ALIVE"],
                ["ID", "DELETED_ID", "LAST_ALIVE"], new PrimaryKey(["ID"]), null)[0]
        assert rev.startsWith("CREATE OR REPLACE TRIGGER NODES_REV \nAFTER INSERT")
        assert rev.contains("IF n.DELETED_ID = n.ID THEN")
        // LAST_ALIVE is listed as a column but is not compared in the trigger body.
        assert !rev.contains("o.LAST_ALIVE != n.LAST_ALIVE")

        String orgs = db2.getCreateTriggerREV("ORGS", "ORGS_REV", "AFTER", "INSERT", ["ID", "NAME"], ["NAME"],
                new PrimaryKey(["ID"]), null)[0]
        assert orgs.contains("( ACTION, ID, NAME, REV_SEQ")
        // Both the CREATE and DELETE rows carry the key ID together with the audited column NAME,
        // read from the new and the old row.
        assert orgs.contains("VALUES ('CREATE', n.ID, n.NAME, rev_seq")
        assert orgs.contains("VALUES ('DELETE', o.ID, o.NAME, rev_seq")
    }

    @Test(expected = SQLException)
    void connectionWithoutServerFails() {
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the connection attempt raises SQLException.
        ServerSocket socket = new ServerSocket(0)
        int port = socket.localPort
        socket.close()
        db2.getConnection(db2.getUrl("localhost", "$port", "XM", "bob"), "bob", "secret")
    }
}

package ZenveRa;

import java.sql.Types;
import java.util.List;

/**
 * Runs SHOW (ShowStatement) and DESCRIBE. The kinds whose answer the driver knows come from the
 * schema, the stored procedures and the session; the others (engines, grants, logs, ...) answer no
 * rows, with the columns a client expects of them.
 */
class ShowRunner {
    /**
     * The columns of each kind of SHOW, by its number in ShowStatement; a name ending in # is a
     * number. TABLES is named after its database.
     */
    private static final String[] COLUMNS = {
        "Log_name,File_size#",
        "Log_name,Pos#,Event_type,Server_id#,End_log_pos#,Info",
        "Charset,Description,Default collation,Maxlen#",
        "Collation,Charset,Id#,Default,Compiled,Sortlen#",
        "Field,Type,Null,Key,Default,Extra",
        "Database,Create Database",
        "Function,sql_mode,Create Function,character_set_client,collation_connection,Database Collation",
        "Procedure,sql_mode,Create Procedure,character_set_client,collation_connection,Database Collation",
        "Table,Create Table",
        "View,Create View,character_set_client,collation_connection",
        "Database",
        "Type,Name,Status",
        "Engine,Support,Comment,Transactions,XA,Savepoints",
        "Level,Code#,Message",
        "Pos#,Instruction",
        "Db,Name,Type,Definer,Modified,Created,Security_type,Comment,character_set_client,collation_connection,Database Collation",
        "Grants",
        "Table,Non_unique#,Key_name,Seq_in_index#,Column_name,Collation,Cardinality#,Sub_part#,Packed,Null,Index_type,Comment,Index_comment",
        "Type,Name,Status",
        "File,Type,Status",
        "File,Position#,Binlog_Do_DB,Binlog_Ignore_DB",
        "Type,Name,Status",
        "Database,Table,In_use#,Name_locked#",
        "Privilege,Context,Comment",
        "Pos#,Instruction",
        "Db,Name,Type,Definer,Modified,Created,Security_type,Comment,character_set_client,collation_connection,Database Collation",
        "Id#,User,Host,db,Command,Time#,State,Info",
        "Status,Duration",
        "Query_ID#,Duration,Query",
        "Server_id#,Host,Port#,Master_id#",
        "Slave_IO_State,Master_Host,Master_User,Master_Port#,Connect_Retry#,Master_Log_File,Read_Master_Log_Pos#,Relay_Log_File,Relay_Log_Pos#,Relay_Master_Log_File,Slave_IO_Running,Slave_SQL_Running",
        "Variable_name,Value",
        "Name,Engine,Version#,Row_format,Rows#,Avg_row_length#,Data_length#,Max_data_length#,Index_length#,Data_free#,Auto_increment#,Create_time,Update_time,Check_time,Collation,Checksum#,Create_options,Comment",
        "Tables_in_{0}",
        "Trigger,Event,Table,Statement,Timing,Created,sql_mode,Definer,character_set_client,collation_connection,Database Collation",
        "Variable_name,Value",
        "Level,Code#,Message",
    };

    /**
     * Rows under columns named by a list "A,B#,C?" (# a number column, ? a true/false one).
     */
    static ResultRows table(String columns, List<Object[]> rows) {
        String[] names = columns.split(",");
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = names[i].endsWith("#") ? Types.INTEGER : names[i].endsWith("?") ? Types.BOOLEAN : Types.VARCHAR;
            names[i] = names[i].replaceAll("[#?]$", "");
        }
        return new ResultRows(names, types, rows);
    }
}

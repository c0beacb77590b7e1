/*
 * Binds an entity to an acquired statement and runs the update, releasing the statement even if
 * either step throws.
 */
package com.oblevex.justin.obscured

internal abstract class EntityInserter<T : Any>(database: SqlDatabase) : StatementHelper(database) {
    abstract fun bind(statement: SqlStatement, entity: T)
	
	fun insert(entity: T): Int {
		val statement = acquire()
		try {
			bind(statement, entity)
			return statement.executeUpdate()
		} finally {
			release(statement)
		}
	}
}

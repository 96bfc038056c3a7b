/*
 * Maps a java.sql.Types code, and optionally its type name, to SqlDbType: standard codes match
 * fixed cases, other codes go to the provider's optional extra mapping, and otherTypeMapping is
 * used when that is absent or yields None.
 */
package com.ralvaza.jdbclib

import com.ralvaza.connectors.SqlDbType
import java.sql.Types._

import com.ralvaza.jdbclib.Configuration.ProviderSpecificConfig

object JDBCTypesMapping {
	def apply(typeId: Int, typeName: String = "",
						providerConfigOpt: Option[ProviderSpecificConfig] = None): SqlDbType = typeId match {
		// NCHAR
		case LONGNVARCHAR | NCHAR => SqlDbType.NText
		// NVARCHAR
		case NVARCHAR => SqlDbType.NVarChar
		// BOOLEAN
		case BIT | BOOLEAN => SqlDbType.Bit
		// Integer
		case INTEGER => SqlDbType.Int
		// Long
		case BIGINT => SqlDbType.BigInt
		// NUMERIC
		case DECIMAL | NUMERIC => SqlDbType.Decimal
		// Float
		case REAL | FLOAT => SqlDbType.Real
		case SMALLINT => SqlDbType.SmallInt
		case DOUBLE => SqlDbType.Float
		case TINYINT => SqlDbType.Int
		// TIMESTAMP
		case DATE => SqlDbType.Date
		case TIME | TIMESTAMP => SqlDbType.Timestamp
		// TEXT
		case VARCHAR => SqlDbType.Text

		case other =>
			providerConfigOpt.fold {
				otherTypeMapping(other, typeName)
			} { providerConfig => {
				// A missing extra mapping becomes one that always returns None, so the fallback
				// below is used.
				val additionalMapping = providerConfig.additionalTypesMappingOpt
						.getOrElse((_: Int, _: String) => None)
				additionalMapping(other, typeName)
						.getOrElse (otherTypeMapping(other, typeName))
			}}
	}

	private def otherTypeMapping(typeId: Int, typeName: String): SqlDbType = typeId match {
		// The blacklist check runs first, so a blacklisted code gives Empty even if its name
		// contains "timezone".
		case _ if isBlacklisted(typeId, typeName) => SqlDbType.Empty
		// The name match ignores case, so an unlisted code named "datetimeoffset" maps to
		// Timestamp.
		case _ if typeName.toLowerCase.contains("timezone") || typeName.toLowerCase.contains("offset") => SqlDbType.Timestamp
		case -101 => SqlDbType.Timestamp
		case _ => SqlDbType.Text
	}

	/**
	 * typeName is not used; only LONGVARBINARY, BLOB and CLOB return true.
	 */
	def isBlacklisted(typeId: Int, typeName: String = ""): Boolean = typeId match {
		case LONGVARBINARY => true
		case BLOB => true
		case CLOB => true
		case _ => false
	}
}

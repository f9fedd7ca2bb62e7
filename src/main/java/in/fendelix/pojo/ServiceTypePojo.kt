/*
 * Pairs a service type ID with its name.
 */
package `in`.fendelix.pojo

data class ServiceTypePojo (var ServiceTypeID : String, var ServiceTypeName : String ){
    /**
     * Converting to a string yields only the name, without the ID.
     */
    override fun toString(): String {
        return ServiceTypeName
    }
}

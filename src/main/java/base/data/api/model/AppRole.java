/*
 * Plain holder for one row of the AppRoles table, filled by LocalDatabase.getRoleList.
 */
package base.data.api.model;

// A role of the app that a user can take
public class AppRole
{
    public long _id;
    public String name;
}

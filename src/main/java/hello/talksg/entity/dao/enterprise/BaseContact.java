/*
 * Abstract base for stored contact entities that each report an integer contact type.
 */
package hello.talksg.entity.dao.enterprise;

import hello.talksg.entity.dao.BaseDao;

public abstract class BaseContact implements BaseDao {

    public abstract int getContactType();
}

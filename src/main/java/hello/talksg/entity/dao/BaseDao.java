package hello.talksg.entity.dao;

/**
 * Marker for the objects kept in the database or shown from it (contacts, groups, threads, votes),
 * so lists can hold several kinds together.
 */
public interface BaseDao {
}

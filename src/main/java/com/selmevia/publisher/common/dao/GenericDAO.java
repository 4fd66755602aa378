package com.selmevia.publisher.common.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Generic Data access interface of Primary Key <ID>
 * 
 * @param <T>
 *           The domain object type
 * @param <ID>
 *           The type of the entity identifier (primary key)
 */
public interface GenericDAO<T, ID extends Serializable> {

   abstract T findByPrimaryKey(ID id);

   abstract List<T> findAll(int startIndex, int fetchSize);

   abstract List<T> findByExample(T exampleInstance, String[] excludeProperty);

   abstract List<T> findByLocation(String latitude, String longitude, String distInKm);

   abstract T save(T entity);

   abstract void delete(T entity);

   abstract void delete(List<T> entities);

   abstract List<T> save(List<T> entities);

   abstract void beginTransaction();

   abstract void commitTransaction();
}

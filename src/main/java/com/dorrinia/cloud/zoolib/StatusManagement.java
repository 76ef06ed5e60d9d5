/*
 * Stores typed status objects as JSON in ZooKeeper nodes under the root path's status subtree, and
 * uses node versions to detect conflicting writes. readStatus returns the decoded object with the
 * version it was read at, or an empty wrapper with version -1 when the node is missing.
 * writeStatus takes that version back: it creates the node if needed, then sets the data only if
 * the version still matches. Callers should therefore read, modify and write using the version
 * from their own read.
 */
package com.dorrinia.cloud.zoolib;

import com.netflix.curator.framework.api.Pathable;
import com.netflix.curator.framework.api.transaction.CuratorTransactionBridge;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;

import org.apache.zookeeper.data.Stat;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public class StatusManagement {

  private final Zook zook;

  StatusManagement(Zook zook) {
    this.zook = zook;
  }

  public <T> StatusWrapper<T> readStatus(String subPath, Class<T> classType) {
    String path = createPath(subPath);

    byte[] data = null;
    int dataVersion;

    try {
      Stat checkResult = zook.getClient().checkExists().forPath(path);

      if (checkResult == null) {
        return new StatusWrapper<>();
      }

      // re-read until the version is the same before and after reading the data
      int dataVersionCheck;
      do {
        // Reading the version before and after getData makes the returned version match the bytes;
        // if a write lands in between, say versions 4 then 5, the loop reads again.
        dataVersion = zook.getClient().checkExists().forPath(path).getVersion();
        data = zook.getClient().getData().forPath(path);
        dataVersionCheck = zook.getClient().checkExists().forPath(path).getVersion();
      } while (dataVersion != dataVersionCheck);

    } catch (Exception e) {
      throw new RuntimeException(MessageFormat.format("Error when retrieving data from path {0}", path), e);
    }

    try {
      ObjectMapper mapper = new ObjectMapper();
      JavaType javaType = mapper.constructType(classType);
      T status = mapper.readValue(data, javaType);
      return new StatusWrapper<>(status, dataVersion);
    } catch (Exception e) {
      throw new RuntimeException(MessageFormat.format("Error when creating object of type {0}", classType));
    }
  }

  public <T> void writeStatus(String subPath, T status, int actualVersion) throws VersionMismatchException {
    String path = createPath(subPath);
    byte[] data = null;

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectMapper mapper = new ObjectMapper();
      mapper.writeValue(out, status);
      data = out.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException(MessageFormat.format("Error when serializating object of type {0}", status.getClass()));
    }

    try {
      Stat checkResult = zook.getClient().checkExists().forPath(path);

      if (checkResult == null) {
        try {
          zook.getClient().create().creatingParentsIfNeeded().forPath(path);
          // A freshly created node has version 0, so the transaction below checks against 0
          // whatever the caller passed.
          actualVersion = 0;
        } catch (Exception e) {
          throw new VersionMismatchException();
        }
      } else if (actualVersion == -1) {
        // The caller read the node as missing, but another writer has created it since.
        throw new VersionMismatchException();
      }

    } catch (VersionMismatchException e) {
      // Rethrown here so the generic catch below does not wrap it into a RuntimeException.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(MessageFormat.format("Error when storing data of type {0}", status.getClass()), e);
    }

    try {
      // The check and setData commit together: if another writer moved the version from 3 to 4
      // after the caller read 3, the check fails and nothing is written.
      zook.getClient().inTransaction()
              .check().withVersion(actualVersion).forPath(path)
              .and()
              .setData().forPath(path, data)
              .and()
              .commit();
    } catch (Exception e) {
      throw new VersionMismatchException(e);
    }
  }

  /**
   * Example: prefix "/app" and subPath "/node1" give "/app/status/node1"; no separator is added,
   * so subPath needs its own leading slash.
   */
  private String createPath(String subPath) {
    return zook.getPathPrefix() + Zook.STATUS_ZOOKEEPER_SUBPATH + subPath;
  }
}

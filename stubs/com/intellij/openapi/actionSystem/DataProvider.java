// Stand-in for the host IDE's data provider: a component's source of data looked up by id.
package com.intellij.openapi.actionSystem;

public interface DataProvider {
  Object getData(String dataId);
}

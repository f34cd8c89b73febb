package enums

// Which end of a WebSocket connection an engine is: Java-WebSocket's own enum.
typealias Role = org.java_websocket.enums.Role

;; A small working stand-in for the event server, which can't be had here. It listens on loopback,
;; port 5555 unless given another, keeps the events it receives and answers queries over them:
;; `true` matches all; FIELD = "VALUE" terms joined by `and` compare that field of each event.
(ns server
  (:import (com.aphyr.riemann Proto$Msg)
           (java.io DataInputStream DataOutputStream EOFException)
           (java.net InetAddress ServerSocket)))

(def events (atom []))

(defn matcher
  "A predicate for the query, or nil when it can't be parsed."
  [query]
  (let [terms (map #(re-matches #"(\w+)\s*=\s*\"([^\"]*)\"" %)
                   (.split (.trim query) "\\s+and\\s+"))]
    (cond (= "true" (.trim query)) (constantly true)
          (every? some? terms)
          (fn [e] (every? (fn [[_ field value]]
                            (let [f (.findFieldByName (.getDescriptorForType e) field)]
                              (and f (= value (str (.getField e f))))))
                          terms)))))

(defn reply [^Proto$Msg msg]
  (swap! events into (.getEventsList msg))
  (let [b (Proto$Msg/newBuilder) q (.getQuery msg) match (matcher q)]
    (.build (cond (empty? q) (.setOk b true)
                  match (-> b (.setOk true) (.addAllEvents (filter match @events)))
                  :else (-> b (.setOk false) (.setError (str "can't parse query: " q)))))))

(defn serve [socket]
  (with-open [s socket
              in (DataInputStream. (.getInputStream s))
              out (DataOutputStream. (.getOutputStream s))]
    (try
      (while true
        (let [b (byte-array (.readInt in))
              _ (.readFully in b)
              r (.toByteArray (reply (Proto$Msg/parseFrom b)))]
          (.writeInt out (alength r))
          (.write out r)
          (.flush out)))
      (catch EOFException _))))

(let [port (Integer/parseInt (or (first *command-line-args*) "5555"))
      listener (ServerSocket. port 50 (InetAddress/getLoopbackAddress))]
  (future (while true (let [s (.accept listener)] (future (serve s)))))
  (println "event server stand-in on port" port))
